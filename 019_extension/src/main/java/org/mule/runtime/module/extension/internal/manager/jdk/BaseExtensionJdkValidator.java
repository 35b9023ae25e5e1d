package org.mule.runtime.module.extension.internal.manager.jdk;

import static java.lang.String.format;

import java.util.Set;

import org.mule.runtime.core.internal.util.version.JdkVersionUtils.JdkVersion;

/**
 * Finds out whether the running JDK is among the versions an extension declares ("1.8" and "8" both name Java 8) and leaves
 * the outcome of a mismatch to subclasses.
 */
abstract class BaseExtensionJdkValidator implements ExtensionJdkValidator {

  private final JdkVersion runningJdkVersion;

  BaseExtensionJdkValidator(JdkVersion runningJdkVersion) {
    this.runningJdkVersion = runningJdkVersion;
  }

  @Override
  public void validateJdkSupport(String extensionName, Set<String> supportedJavaVersions) {
    for (String supported : supportedJavaVersions) {
      if (new JdkVersion(supported.trim()).getMajor() == runningJdkVersion.getMajor()) {
        return;
      }
    }
    onUnsupportedJdk(format("Extension '%s' does not support the running Java version %s. Supported versions are: %s",
                            extensionName, runningJdkVersion, supportedJavaVersions));
  }

  protected abstract void onUnsupportedJdk(String message);
}
