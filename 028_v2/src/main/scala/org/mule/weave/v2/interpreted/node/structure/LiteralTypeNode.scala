package org.mule.weave.v2.interpreted.node.structure

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.Value

/**
  * This node is used to memorize once evaluated the node
  * since it will remain the same. 
  * It should not be used on type definitions that depends
  * on variables that can change like function parameters
  */
class LiteralTypeNode(delegate: ValueNode[Type]) extends ValueNode[Type] with Product1[ValueNode[_]] {

  var theValue: Value[Type] = _

  override protected def doExecute(implicit ctx: ExecutionContext): Value[Type] = {
    // The delegate runs only on the first call; later calls return the stored value for any
    // context.
    if (theValue == null) {
      synchronized {
        // Checked again inside the lock so a caller that waited does not execute the delegate a
        // second time.
        if (theValue == null) {
          theValue = delegate.execute(ctx)
        }
      }
    }
    theValue
  }

  override def _1: ValueNode[_] = delegate
}
