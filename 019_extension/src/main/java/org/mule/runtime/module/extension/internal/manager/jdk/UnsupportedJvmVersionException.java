package org.mule.runtime.module.extension.internal.manager.jdk;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

/**
 * Exception thrown when an extension is incompatible with the current JVM version.
 *
 */
public class UnsupportedJvmVersionException extends MuleRuntimeException {

  /**
   * Constructs a new UnsupportedJvmVersionException with the specified detail message.
   *
   * @param message the detail message explaining the incompatibility
   */
  public UnsupportedJvmVersionException(String message) {
    // The text is wrapped as a static message and shown exactly as given. No cause can be attached
    // through this constructor.
    super(I18nMessageFactory.createStaticMessage(message));
  }
}
