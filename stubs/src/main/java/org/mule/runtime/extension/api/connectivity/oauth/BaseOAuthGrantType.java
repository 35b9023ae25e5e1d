// Stand-in for the host extension API: the token and refresh URLs and scopes every grant type has.
package org.mule.runtime.extension.api.connectivity.oauth;

import java.util.Optional;

public abstract class BaseOAuthGrantType implements OAuthGrantType {

  private final String accessTokenUrl;
  private final String refreshTokenUrl;
  private final String defaultScopes;

  protected BaseOAuthGrantType(String accessTokenUrl, String refreshTokenUrl, String defaultScopes) {
    this.accessTokenUrl = accessTokenUrl;
    this.refreshTokenUrl = refreshTokenUrl;
    this.defaultScopes = defaultScopes;
  }

  @Override
  public String getAccessTokenUrl() {
    return accessTokenUrl;
  }

  @Override
  public Optional<String> getRefreshTokenUrl() {
    return Optional.ofNullable(refreshTokenUrl);
  }

  @Override
  public String getDefaultScopes() {
    return defaultScopes;
  }

  @Override
  public String toString() {
    return getName() + "{token=" + accessTokenUrl + ", scopes=" + defaultScopes + "}";
  }
}
