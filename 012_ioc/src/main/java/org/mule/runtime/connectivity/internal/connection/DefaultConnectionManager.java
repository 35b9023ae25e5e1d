/*
 * Keeps a concurrent map from configuration objects to their connection providers and answers
 * whether a configuration is bound. Connectivity testing does not read that map. It takes the
 * provider from the configuration instance, connects, validates the connection and disconnects it
 * once connected. Any connect or validation failure comes back as a failed validation result
 * instead of a thrown exception.
 */
package org.mule.runtime.connectivity.internal.connection;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

/**
 * The {@link ConnectionManager} of one application: keeps the bindings of configuration objects to their connection providers
 * and tests the connectivity of a configuration by connecting, validating and disconnecting through its provider.
 */
public class DefaultConnectionManager implements ConnectionManager {

  private final MuleContext muleContext;
  /**
   * Keyed by the configuration object as given, so lookups depend on that object's equals and
   * hashCode. ConcurrentHashMap rejects null keys and values, so binding a null throws.
   */
  private final Map<Object, ConnectionProvider<?>> bindings = new ConcurrentHashMap<>();

  public DefaultConnectionManager(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  /** Binds the configuration object {@code config} to {@code connectionProvider}. */
  public <C> void bind(Object config, ConnectionProvider<C> connectionProvider) {
    // Binding the same configuration a second time replaces its earlier provider.
    bindings.put(config, connectionProvider);
  }

  @Override
  public boolean hasBinding(Object config) {
    return bindings.containsKey(config);
  }

  @Override
  public ConnectionValidationResult testConnectivity(ConfigurationInstance configurationInstance) {
    Optional<ConnectionProvider<Object>> connectionProvider = configurationInstance.getConnectionProvider();
    // A configuration without a provider yields a failed result that carries an
    // IllegalStateException; nothing is thrown.
    if (!connectionProvider.isPresent()) {
      return ConnectionValidationResult
          .failure("The configuration does not declare a connection provider", new IllegalStateException("no connection provider"));
    }
    return testConnectivity(connectionProvider.get());
  }

  private static <C> ConnectionValidationResult testConnectivity(ConnectionProvider<C> connectionProvider) {
    C connection;
    try {
      // A failed connect returns before validation runs. Nothing is disconnected because no
      // connection exists.
      connection = connectionProvider.connect();
    } catch (ConnectionException | RuntimeException e) {
      return ConnectionValidationResult.failure(e.getMessage(), e);
    }
    try {
      return connectionProvider.validate(connection);
    } catch (RuntimeException e) {
      return ConnectionValidationResult.failure(e.getMessage(), e);
    } finally {
      // Runs whether validate returns or throws a RuntimeException, so the connection is released
      // either way. An exception thrown by disconnect would replace the result.
      connectionProvider.disconnect(connection);
    }
  }
}
