// Stand-in for the host extension API: a configuration as the host holds it at run time.
package org.mule.runtime.extension.api.runtime.config;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;

public interface ConfigurationInstance {

  String getName();

  Object getValue();

  @SuppressWarnings("rawtypes")
  Optional<ConnectionProvider> getConnectionProvider();
}
