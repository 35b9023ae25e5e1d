// Stand-in for the interpreter's persistence model: OAuth 2 authentication: token and refresh URLs, scopes and grant type.
package com.garletia.connectivity.mule.persistence.model.connection.oauth;

import java.util.List;

import com.garletia.connectivity.mule.persistence.model.connection.HttpAuthenticationType;

public abstract class OAuth2AuthenticationType extends HttpAuthenticationType {

  private final String refreshUrl;
  private final List<String> scopes;
  private final String tokenUrl;

  protected OAuth2AuthenticationType(GrantType grantType, String refreshUrl, List<String> scopes, String tokenUrl) {
    super(Type.oauth2, grantType.name());
    this.refreshUrl = refreshUrl;
    this.scopes = scopes;
    this.tokenUrl = tokenUrl;
  }

  public String getRefreshUrl() {
    return refreshUrl;
  }

  public List<String> getScopes() {
    return scopes;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }

  public enum GrantType {
    authorizationCode, clientCredentials;

    public static GrantType fromString(String text) {
      for (GrantType g : values()) {
        if (g.name().equalsIgnoreCase(text)) {
          return g;
        }
      }
      throw new IllegalArgumentException("Unknown OAuth grant type: " + text);
    }
  }
}
