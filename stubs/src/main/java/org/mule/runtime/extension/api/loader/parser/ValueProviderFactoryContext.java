// Stand-in for the host extension API: what a value provider is created with.
package org.mule.runtime.extension.api.loader.parser;

import java.util.Optional;
import java.util.function.Supplier;

import org.mule.runtime.api.parameterization.ComponentParameterization;

public interface ValueProviderFactoryContext {

  Optional<Supplier<Object>> getConnectionSupplier();

  Optional<Supplier<Object>> getConfigurationSupplier();

  ComponentParameterization<?> getComponentParameterization();
}
