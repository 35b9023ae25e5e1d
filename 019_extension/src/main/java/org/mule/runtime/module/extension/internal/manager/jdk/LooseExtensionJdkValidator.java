package org.mule.runtime.module.extension.internal.manager.jdk;

import org.mule.runtime.core.internal.util.version.JdkVersionUtils.JdkVersion;
import org.slf4j.Logger;

/**
 * Lets an extension that does not declare the running JDK through, with a warning.
 */
public class LooseExtensionJdkValidator extends BaseExtensionJdkValidator {

  private final Logger logger;

  public LooseExtensionJdkValidator(JdkVersion runningJdkVersion, Logger logger) {
    super(runningJdkVersion);
    this.logger = logger;
  }

  @Override
  protected void onUnsupportedJdk(String message) {
    logger.warn(message);
  }
}
