// Stand-in for the host's error type: a namespace and an identifier.
package org.mule.runtime.api.message;

public interface ErrorType {

  String getIdentifier();

  String getNamespace();
}
