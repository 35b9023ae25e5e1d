// Stand-in for the host extension API: what an operation executes with.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

public interface ExecutionContext<M extends ComponentModel> {

  Optional<ConfigurationInstance> getConfiguration();

  Map<String, Object> getParameters();

  ExtensionModel getExtensionModel();

  M getComponentModel();
}
