// Stand-in for the host's configuration instance: the configuration object, its connection provider (if any) and its
// statistics.
package org.mule.runtime.standin.config;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationStats;

/**
 * This stub has no name, model or state, unlike the host's configuration instance; it holds only
 * the value, the connection provider and the statistics.
 */
public class StandInConfigurationInstance implements ConfigurationInstance {

  private final Object value;
  private final ConnectionProvider<?> connectionProvider;
  private final StandInConfigurationStats statistics = new StandInConfigurationStats();

  public StandInConfigurationInstance(Object value, ConnectionProvider<?> connectionProvider) {
    this.value = value;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ConnectionProvider> Optional<T> getConnectionProvider() {
    return Optional.ofNullable((T) connectionProvider);
  }

  @Override
  public StandInConfigurationStats getStatistics() {
    return statistics;
  }
}
