// Stand-in for the host extension API: raised when values cannot be resolved, with a failure code.
package org.mule.runtime.extension.api.values;

public class ValueResolvingException extends Exception {

  private final String failureCode;

  public ValueResolvingException(String message, String failureCode) {
    super(message);
    this.failureCode = failureCode;
  }

  public ValueResolvingException(String message, String failureCode, Throwable cause) {
    super(message, cause);
    this.failureCode = failureCode;
  }

  public String getFailureCode() {
    return failureCode;
  }
}
