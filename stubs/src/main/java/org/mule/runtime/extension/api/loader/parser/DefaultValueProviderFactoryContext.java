// Stand-in for the host's value provider context: the connection supplier and the parameterization
// of the component being configured.
package org.mule.runtime.extension.api.loader.parser;

import java.util.Optional;
import java.util.function.Supplier;

import org.mule.runtime.api.parameterization.ComponentParameterization;

public class DefaultValueProviderFactoryContext implements ValueProviderFactoryContext {

  private final Supplier<Object> connectionSupplier;
  private final ComponentParameterization<?> parameterization;

  public DefaultValueProviderFactoryContext(Supplier<Object> connectionSupplier, ComponentParameterization<?> parameterization) {
    this.connectionSupplier = connectionSupplier;
    this.parameterization = parameterization;
  }

  @Override
  public Optional<Supplier<Object>> getConnectionSupplier() {
    return Optional.ofNullable(connectionSupplier);
  }

  @Override
  public Optional<Supplier<Object>> getConfigurationSupplier() {
    return Optional.empty();
  }

  @Override
  public ComponentParameterization<?> getComponentParameterization() {
    return parameterization;
  }
}
