package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

/**
 * Connections authenticated by a bearer token, which are ordinary parameters of the provider.
 */
public class BearerConnectivityConnectionProvider extends BaseConnectivityConnectionProvider {

  public BearerConnectivityConnectionProvider(MuleConnectionProviderSerializableModel model) {
    super(model);
  }
}
