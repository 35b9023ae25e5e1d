// Stand-in for the interpreter's persistence model: OAuth 2 with the authorization code grant.
package com.garletia.connectivity.mule.persistence.model.connection.oauth;

import java.util.List;

public class OAuth2AuthCodeAuthenticationType extends OAuth2AuthenticationType {

  private final String authorizationUrl;

  public OAuth2AuthCodeAuthenticationType(String refreshUrl, List<String> scopes, String authorizationUrl, String tokenUrl) {
    super(GrantType.authorizationCode, refreshUrl, scopes, tokenUrl);
    this.authorizationUrl = authorizationUrl;
  }

  public String getAuthorizationUrl() {
    return authorizationUrl;
  }
}
