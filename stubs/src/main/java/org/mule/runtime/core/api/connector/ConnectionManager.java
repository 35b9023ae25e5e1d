// Stand-in for the host's connection manager contract: bindings of configurations to connection providers and their test.
package org.mule.runtime.core.api.connector;

import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

public interface ConnectionManager {

  boolean hasBinding(Object config);

  ConnectionValidationResult testConnectivity(ConfigurationInstance configurationInstance);
}
