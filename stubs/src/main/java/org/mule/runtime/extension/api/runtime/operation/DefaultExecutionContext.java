// Stand-in for the host's execution context: the extension, configuration, component model and
// resolved parameter values of one execution.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;

public class DefaultExecutionContext<M extends ComponentModel> implements ExecutionContext<M> {

  private final ExtensionModel extensionModel;
  private final ConfigurationInstance configuration;
  private final M componentModel;
  private final Map<String, Object> parameters;

  public DefaultExecutionContext(ExtensionModel extensionModel, ConfigurationInstance configuration, M componentModel,
                                 Map<String, ?> parameters) {
    this.extensionModel = extensionModel;
    this.configuration = configuration;
    this.componentModel = componentModel;
    this.parameters = new LinkedHashMap<>(parameters);
  }

  @Override
  public Optional<ConfigurationInstance> getConfiguration() {
    return Optional.ofNullable(configuration);
  }

  @Override
  public Map<String, Object> getParameters() {
    return parameters;
  }

  @Override
  public ExtensionModel getExtensionModel() {
    return extensionModel;
  }

  @Override
  public M getComponentModel() {
    return componentModel;
  }

  /** The host's part: runs the executor in this context and returns what it completed with, or the error it reported. */
  public Object runWith(CompletableComponentExecutor<M> executor) {
    Object[] outcome = new Object[1];
    executor.execute(this, new CompletableComponentExecutor.ExecutorCallback() {

      @Override
      public void complete(Object value) {
        outcome[0] = value;
      }

      @Override
      public void error(Throwable e) {
        outcome[0] = e;
      }
    });
    return outcome[0];
  }
}
