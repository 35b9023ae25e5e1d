package org.mule.runtime.module.extension.internal.manager.jdk;

import java.util.Set;

import org.mule.runtime.core.internal.util.version.JdkVersionUtils.JdkVersion;

/**
 * Checks nothing: every extension is accepted whatever JDK runs.
 */
public class NullExtensionJdkValidator implements ExtensionJdkValidator {

  public NullExtensionJdkValidator(JdkVersion runningJdkVersion) {}

  @Override
  public void validateJdkSupport(String extensionName, Set<String> supportedJavaVersions) {}
}
