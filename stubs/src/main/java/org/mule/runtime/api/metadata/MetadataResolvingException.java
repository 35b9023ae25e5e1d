// Stand-in for the host API: raised when metadata cannot be resolved.
package org.mule.runtime.api.metadata;

public class MetadataResolvingException extends Exception {

  public MetadataResolvingException(String message) {
    super(message);
  }

  public MetadataResolvingException(String message, Throwable cause) {
    super(message, cause);
  }
}
