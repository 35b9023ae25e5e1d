// Stand-in for the interpreter's persistence model: OAuth 2 with the client credentials grant.
package com.garletia.connectivity.mule.persistence.model.connection.oauth;

import java.util.List;

public class OAuth2ClientCredentialsAuthenticationType extends OAuth2AuthenticationType {

  public OAuth2ClientCredentialsAuthenticationType(String refreshUrl, List<String> scopes, String tokenUrl) {
    super(GrantType.clientCredentials, refreshUrl, scopes, tokenUrl);
  }
}
