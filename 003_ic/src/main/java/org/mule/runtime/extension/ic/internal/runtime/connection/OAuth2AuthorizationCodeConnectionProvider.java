package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

/**
 * OAuth 2 connections whose token the host obtains with the authorization code grant.
 */
public class OAuth2AuthorizationCodeConnectionProvider extends AbstractOAuth2ConnectivityConnectionProvider {

  public OAuth2AuthorizationCodeConnectionProvider(MuleConnectionProviderSerializableModel model) {
    super(model);
  }
}
