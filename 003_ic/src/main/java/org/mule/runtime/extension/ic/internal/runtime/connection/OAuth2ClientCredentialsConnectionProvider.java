package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

/**
 * OAuth 2 connections whose token the host obtains with the client credentials grant.
 */
public class OAuth2ClientCredentialsConnectionProvider extends AbstractOAuth2ConnectivityConnectionProvider {

  public OAuth2ClientCredentialsConnectionProvider(MuleConnectionProviderSerializableModel model) {
    super(model);
  }
}
