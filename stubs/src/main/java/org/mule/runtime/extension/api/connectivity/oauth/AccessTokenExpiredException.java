// Stand-in for the host extension API: raised when an OAuth access token has expired, so the host refreshes it.
package org.mule.runtime.extension.api.connectivity.oauth;

public class AccessTokenExpiredException extends RuntimeException {

  public AccessTokenExpiredException() {
    super("The access token has expired");
  }
}
