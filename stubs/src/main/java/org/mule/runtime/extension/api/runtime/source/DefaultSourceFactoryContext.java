// Stand-in for the host's source factory context: the configuration's connection provider and the
// source's parameterization.
package org.mule.runtime.extension.api.runtime.source;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.parameterization.ComponentParameterization;

public class DefaultSourceFactoryContext implements SourceFactoryContext {

  private final ConnectionProvider<?> connectionProvider;
  private final ComponentParameterization<?> parameterization;

  public DefaultSourceFactoryContext(ConnectionProvider<?> connectionProvider, ComponentParameterization<?> parameterization) {
    this.connectionProvider = connectionProvider;
    this.parameterization = parameterization;
  }

  @Override
  public Optional<ConnectionProvider<?>> getConnectionProvider() {
    return Optional.ofNullable(connectionProvider);
  }

  @Override
  public ComponentParameterization<?> getParameterization() {
    return parameterization;
  }
}
