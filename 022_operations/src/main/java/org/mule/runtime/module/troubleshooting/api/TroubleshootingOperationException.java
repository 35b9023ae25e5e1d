package org.mule.runtime.module.troubleshooting.api;

/**
 * A troubleshooting operation could not be run: unknown operation or argument, missing required argument, or a failure of the
 * operation itself.
 */
public class TroubleshootingOperationException extends Exception {

  private static final long serialVersionUID = 1L;

  public TroubleshootingOperationException(String message) {
    super(message);
  }

  public TroubleshootingOperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
