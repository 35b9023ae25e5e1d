/*
 * Checks how the extension JDK enforcement mode is read from a system property and what each
 * validator does when running on Java 17.0.2. The helper sets the property, reads the mode and
 * builds a validator with a mocked logger. After each test the property is cleared so modes do not
 * carry over. Strict mode is the default and throws, LOOSE warns, DISABLED stays silent, and mode
 * names are case-sensitive.
 */
package org.mule.runtime.module.extension.internal.manager.jdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mule.runtime.module.extension.internal.manager.jdk.ExtensionJvmEnforcement.ENFORCEMENT_PROPERTY;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.core.internal.util.version.JdkVersionUtils.JdkVersion;
import org.slf4j.Logger;

class ExtensionJvmEnforcementTest {

  /**
   * The running version "17.0.2" counts as supported when "17" is declared, as the first call
   * below shows.
   */
  private static final JdkVersion JAVA_17 = new JdkVersion("17.0.2");
  private final Logger logger = mock(Logger.class);

  @AfterEach
  void clearProperty() {
    System.clearProperty(ENFORCEMENT_PROPERTY);
  }

  /**
   * A null mode leaves the property unset so the default mode applies. The property is read when
   * fromSystemProperty is called.
   */
  private ExtensionJdkValidator validator(String mode) {
    if (mode != null) {
      System.setProperty(ENFORCEMENT_PROPERTY, mode);
    }
    return ExtensionJvmEnforcement.fromSystemProperty().createValidator(JAVA_17, logger);
  }

  @Test
  void strictByDefaultRejectsAnUndeclaredJdk() {
    ExtensionJdkValidator strict = validator(null);
    // This passes because "17" is among the declared versions; the next call lacks it and throws.
    strict.validateJdkSupport("ext", Set.of("1.8", "17"));
    UnsupportedJvmVersionException e =
        assertThrows(UnsupportedJvmVersionException.class, () -> strict.validateJdkSupport("ext", Set.of("1.8", "11")));
    assertTrue(e.getMessage().startsWith("Extension 'ext' does not support the running Java version 17.0.2."));
  }

  @Test
  void looseWarnsAndDisabledIgnores() {
    validator("LOOSE").validateJdkSupport("ext", Set.of("11"));
    // verify without a count demands exactly one warn call.
    verify(logger).warn(anyString());
    validator("DISABLED").validateJdkSupport("ext", Set.of("11"));
    // The mock is shared, so still exactly one warn call proves DISABLED logged nothing.
    verify(logger).warn(anyString());
  }

  @Test
  void invalidValueIsRejected() {
    // Lower-case "loose" is rejected inside the helper, while "LOOSE" is accepted above.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> validator("loose"));
    assertEquals("Unsupported mule.jvm.version.extension.enforcement value: loose", e.getMessage());
  }
}
