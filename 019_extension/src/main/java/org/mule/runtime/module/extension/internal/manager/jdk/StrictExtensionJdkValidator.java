package org.mule.runtime.module.extension.internal.manager.jdk;

import org.mule.runtime.core.internal.util.version.JdkVersionUtils.JdkVersion;

/**
 * Rejects an extension that does not declare the running JDK.
 */
public class StrictExtensionJdkValidator extends BaseExtensionJdkValidator {

  public StrictExtensionJdkValidator(JdkVersion runningJdkVersion) {
    super(runningJdkVersion);
  }

  @Override
  protected void onUnsupportedJdk(String message) {
    throw new UnsupportedJvmVersionException(message);
  }
}
