// Stand-in for the host's configuration instance: a named configuration with its connection provider.
package org.mule.runtime.extension.api.runtime.config;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;

/**
 * Statistics aren't kept: getStatistics gives null, unlike the host's instance, which keeps them.
 */
@SuppressWarnings("rawtypes")
public class DefaultConfigurationInstance implements ConfigurationInstance {

  private final String name;
  private final Object value;
  private final ConnectionProvider connectionProvider;

  public DefaultConfigurationInstance(String name, Object value, ConnectionProvider connectionProvider) {
    this.name = name;
    this.value = value;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public Optional<ConnectionProvider> getConnectionProvider() {
    return Optional.ofNullable(connectionProvider);
  }
}
