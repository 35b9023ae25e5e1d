// Stand-in for the host's exception for a connection that cannot be established.
package org.mule.runtime.api.connection;

public class ConnectionException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConnectionException(String message) {
    super(message);
  }

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
