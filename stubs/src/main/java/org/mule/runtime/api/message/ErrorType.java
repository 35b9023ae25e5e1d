// Stand-in for the host's error type: a namespace, an identifier and a parent.
package org.mule.runtime.api.message;

public interface ErrorType {

  String getIdentifier();

  String getNamespace();

  default ErrorType getParentErrorType() {
    return null;
  }
}
