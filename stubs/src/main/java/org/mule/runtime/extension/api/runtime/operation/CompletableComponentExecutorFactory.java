// Stand-in for the host extension API: creates the executor of an operation.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Map;

import org.mule.runtime.api.meta.model.ComponentModel;

public interface CompletableComponentExecutorFactory<M extends ComponentModel> {

  CompletableComponentExecutor<M> createExecutor(M componentModel, Map<String, Object> parameters);
}
