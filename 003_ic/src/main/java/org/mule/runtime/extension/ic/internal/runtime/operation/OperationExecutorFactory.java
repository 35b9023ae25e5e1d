/*
 * Wraps one serialized operation model so that the host can ask for executors of that operation.
 */
package org.mule.runtime.extension.ic.internal.runtime.operation;

import com.garletia.connectivity.mule.persistence.model.MuleOperationSerializableModel;

import java.util.Map;

import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutor;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutorFactory;

/**
 * Creates the executor of one operation of the model; the host injects its expression language into it.
 */
public class OperationExecutorFactory implements CompletableComponentExecutorFactory<OperationModel> {

  private final MuleOperationSerializableModel model;

  public OperationExecutorFactory(MuleOperationSerializableModel model) {
    this.model = model;
  }

  @Override
  public CompletableComponentExecutor<OperationModel> createExecutor(OperationModel operationModel,
                                                                     Map<String, Object> parameters) {
    // The host's operation model and the parameters are not used; each call makes a new
    // OperationExecutor over the one model given at construction, so all executors from this
    // factory share it.
    return new OperationExecutor(model);
  }
}
