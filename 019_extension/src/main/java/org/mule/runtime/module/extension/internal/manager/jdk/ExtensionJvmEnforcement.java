package org.mule.runtime.module.extension.internal.manager.jdk;

import org.mule.runtime.core.internal.util.version.JdkVersionUtils.JdkVersion;
import org.slf4j.Logger;

/**
 * Enum defining strategies for enforcing JVM version compatibility for Mule extensions. This enum determines how the runtime
 * should validate whether an extension is compatible with the current JVM version.
 *
 */
public enum ExtensionJvmEnforcement {

  /**
   * Strictly enforces JVM compatibility.
   */
  STRICT {

    @Override
    public ExtensionJdkValidator createValidator(JdkVersion runningJdkVersion, Logger logger) {
      return new StrictExtensionJdkValidator(runningJdkVersion);
    }
  },
  /**
   * Loosely enforces JVM compatibility.
   */
  LOOSE {

    @Override
    public ExtensionJdkValidator createValidator(JdkVersion runningJdkVersion, Logger logger) {
      return new LooseExtensionJdkValidator(runningJdkVersion, logger);
    }
  },
  /**
   * Disables JVM compatibility checks entirely. No validation will be performed to verify JVM compatibility.
   */
  DISABLED {

    @Override
    public ExtensionJdkValidator createValidator(JdkVersion runningJdkVersion, Logger logger) {
      // Returns a validator object instead of null, so callers of createValidator need no special
      // case when checks are disabled.
      return new NullExtensionJdkValidator(runningJdkVersion);
    }
  };

  /** System property name for configuring the enforcement strategy */
  public static final String ENFORCEMENT_PROPERTY = "mule.jvm.version.extension.enforcement";

  /**
   * Determines the JVM enforcement strategy based on system property configuration. If no property is set, defaults to STRICT.
   *
   * @return the configured or default ExtensionJvmEnforcement strategy
   * @throws IllegalArgumentException if the system property value does not match any enum constant
   */
  public static ExtensionJvmEnforcement fromSystemProperty() {
    // The STRICT default applies only when the property is unset. Any value set is passed to
    // valueOf unchanged, and enum names match exactly, so "loose" is rejected while "LOOSE" is
    // accepted.
    String mode = System.getProperty(ENFORCEMENT_PROPERTY, STRICT.name());
    try {
      return valueOf(mode);
    } catch (IllegalArgumentException e) {
      // Rethrown so the message names the property and the offending value. The original exception
      // is not attached as the cause.
      throw new IllegalArgumentException("Unsupported " + ENFORCEMENT_PROPERTY + " value: " + mode);
    }
  }

  /**
   * Creates the appropriate validator for this enforcement strategy.
   *
   * @param runningJdkVersion the version of the JVM currently running
   * @param logger            logger for validation messages
   * @return validator implementing this enforcement strategy
   */
  public abstract ExtensionJdkValidator createValidator(JdkVersion runningJdkVersion, Logger logger);
}
