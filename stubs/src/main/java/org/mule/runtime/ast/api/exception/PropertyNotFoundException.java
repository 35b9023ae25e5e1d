// Stand-in for the host's error for a ${...} placeholder that no properties provider resolves.
package org.mule.runtime.ast.api.exception;

public class PropertyNotFoundException extends RuntimeException {

  public PropertyNotFoundException(String message) {
    super(message);
  }
}
