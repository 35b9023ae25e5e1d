// Stand-in for the host API: an exception tagged with an error type.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.message.ErrorType;

public class TypedException extends RuntimeException {

  private final ErrorType errorType;

  public TypedException(Throwable cause, ErrorType errorType) {
    super(cause == null ? null : cause.getMessage(), cause);
    this.errorType = errorType;
  }

  public ErrorType getErrorType() {
    return errorType;
  }
}
