package org.mule.runtime.module.extension.internal.manager.jdk;

import java.util.Set;

/**
 * Checks that an extension declares support for the running JDK; what happens when it does not depends on the
 * {@link ExtensionJvmEnforcement} that created the validator.
 */
public interface ExtensionJdkValidator {

  /**
   * @param extensionName         name of the extension, for the message
   * @param supportedJavaVersions the Java versions the extension declares, such as "1.8", "11" or "17"
   */
  void validateJdkSupport(String extensionName, Set<String> supportedJavaVersions);
}
