package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

/**
 * Connections authenticated by an API key, which are ordinary parameters of the provider.
 */
public class APIKeyConnectivityConnectionProvider extends BaseConnectivityConnectionProvider {

  public APIKeyConnectivityConnectionProvider(MuleConnectionProviderSerializableModel model) {
    super(model);
  }
}
