// Stand-in for the host extension API: what a source is created with.
package org.mule.runtime.extension.api.runtime.source;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.parameterization.ComponentParameterization;

public interface SourceFactoryContext {

  Optional<ConnectionProvider<?>> getConnectionProvider();

  ComponentParameterization<?> getParameterization();
}
