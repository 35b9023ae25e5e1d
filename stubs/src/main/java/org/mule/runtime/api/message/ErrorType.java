// Stand-in for the host API: an error type: namespace, identifier and parent.
package org.mule.runtime.api.message;

public interface ErrorType {

  String getIdentifier();

  String getNamespace();

  ErrorType getParentErrorType();
}
