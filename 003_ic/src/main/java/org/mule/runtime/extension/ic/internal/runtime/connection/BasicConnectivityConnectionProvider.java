package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

/**
 * Connections authenticated by a user name and password, which are ordinary parameters of the provider.
 */
public class BasicConnectivityConnectionProvider extends BaseConnectivityConnectionProvider {

  public BasicConnectivityConnectionProvider(MuleConnectionProviderSerializableModel model) {
    super(model);
  }
}
