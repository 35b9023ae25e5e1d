// Stand-in for the host's result of validating a connection: valid, or a failure with message, error type and exception.
package org.mule.runtime.api.connection;

import java.util.Optional;

import org.mule.runtime.api.message.ErrorType;

public final class ConnectionValidationResult {

  private final boolean valid;
  private final String message;
  private final ErrorType errorType;
  private final Exception exception;

  private ConnectionValidationResult(boolean valid, String message, ErrorType errorType, Exception exception) {
    this.valid = valid;
    this.message = message;
    this.errorType = errorType;
    this.exception = exception;
  }

  public static ConnectionValidationResult success() {
    return new ConnectionValidationResult(true, null, null, null);
  }

  public static ConnectionValidationResult failure(String message, Exception exception) {
    return new ConnectionValidationResult(false, message, null, exception);
  }

  public static ConnectionValidationResult failure(String message, ErrorType errorType, Exception exception) {
    return new ConnectionValidationResult(false, message, errorType, exception);
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }

  public Optional<ErrorType> getErrorType() {
    return Optional.ofNullable(errorType);
  }

  public Exception getException() {
    return exception;
  }

  @Override
  public String toString() {
    return valid ? "valid" : "invalid: " + message;
  }
}
