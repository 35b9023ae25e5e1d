// Stand-in for the host extension API: runs an operation and reports through a callback.
package org.mule.runtime.extension.api.runtime.operation;

import org.mule.runtime.api.meta.model.ComponentModel;

public interface CompletableComponentExecutor<M extends ComponentModel> {

  void execute(ExecutionContext<M> executionContext, ExecutorCallback callback);

  interface ExecutorCallback {

    void complete(Object value);

    void error(Throwable e);
  }
}
