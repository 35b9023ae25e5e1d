// Stand-in for the host extension API: the client credentials grant.
package org.mule.runtime.extension.api.connectivity.oauth;

public class ClientCredentialsGrantType extends BaseOAuthGrantType {

  public static final String NAME = "Client Credentials";

  public ClientCredentialsGrantType(String accessTokenUrl, String refreshTokenUrl, String defaultScopes) {
    super(accessTokenUrl, refreshTokenUrl, defaultScopes);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
