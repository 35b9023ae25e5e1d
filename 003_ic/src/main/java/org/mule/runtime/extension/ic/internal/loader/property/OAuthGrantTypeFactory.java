/*
 * Converts a connection's OAuth 2 settings into the grant type objects the host's OAuth support
 * uses, with one method for client credentials and one for authorization code. Both copy the token
 * and refresh URLs.
 */
package org.mule.runtime.extension.ic.internal.loader.property;

import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2AuthCodeAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2ClientCredentialsAuthenticationType;

import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthGrantType;

/**
 * Maps the OAuth 2 settings of a connection onto the grant types the host runs; scopes are joined by spaces.
 */
public final class OAuthGrantTypeFactory {

  private OAuthGrantTypeFactory() {}

  public static OAuthGrantType createClientCredentialsGrantType(OAuth2ClientCredentialsAuthenticationType authType) {
    // The scope list is joined with single spaces, so [read, write] becomes "read write", and an
    // empty list gives an empty string.
    return new ClientCredentialsGrantType(authType.getTokenUrl(), authType.getRefreshUrl(), String.join(" ", authType.getScopes()));
  }

  public static OAuthGrantType createAuthorizationCodeGrantType(OAuth2AuthCodeAuthenticationType authType) {
    // The argument order here is token URL, then authorization URL, then refresh URL, which
    // differs from the client credentials constructor.
    return new AuthorizationCodeGrantType(authType.getTokenUrl(), authType.getAuthorizationUrl(), authType.getRefreshUrl(),
                                          String.join(" ", authType.getScopes()));
  }
}
