// Stand-in for the host's configuration instance: a configuration as the host holds it at run time (its name, the
// configuration object, its connection provider and statistics).
package org.mule.runtime.extension.api.runtime.config;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;

public interface ConfigurationInstance {

  default String getName() {
    return null;
  }

  Object getValue();

  // Generic so that callers may take it as Optional<ConnectionProvider> or Optional<? extends ConnectionProvider<?>>.
  <T extends ConnectionProvider> Optional<T> getConnectionProvider();

  default ConfigurationStats getStatistics() {
    return null;
  }
}
