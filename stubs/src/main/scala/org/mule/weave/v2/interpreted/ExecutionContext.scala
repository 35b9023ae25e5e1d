// Stand-in for the weave engine's interpreter context: the evaluation context an executing node runs in.
package org.mule.weave.v2.interpreted

import org.mule.weave.v2.model.{EvaluationContext, ServiceManager}

class ExecutionContext(serviceManager: ServiceManager = new ServiceManager()) extends EvaluationContext(serviceManager)

object ExecutionContext {
  def apply(): ExecutionContext = new ExecutionContext()
}
