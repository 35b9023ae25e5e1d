// Stand-in for the host extension API: the authorization code grant: also an authorization URL.
package org.mule.runtime.extension.api.connectivity.oauth;

public class AuthorizationCodeGrantType extends BaseOAuthGrantType {

  public static final String NAME = "Authorization Code";

  private final String authorizationUrl;

  public AuthorizationCodeGrantType(String accessTokenUrl, String authorizationUrl, String refreshTokenUrl,
                                    String defaultScopes) {
    super(accessTokenUrl, refreshTokenUrl, defaultScopes);
    this.authorizationUrl = authorizationUrl;
  }

  public String getAuthorizationUrl() {
    return authorizationUrl;
  }

  @Override
  public String getName() {
    return NAME;
  }
}
