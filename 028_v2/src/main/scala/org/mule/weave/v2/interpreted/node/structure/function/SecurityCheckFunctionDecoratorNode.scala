/*
 * Wraps the function that a child node yields in a SecurityCheckFunctionValue carrying runtime
 * permissions read from a second node. The permission list is built once per node instance and
 * shared by every later execution.
 */
package org.mule.weave.v2.interpreted.node.structure.function

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.interpreted.node.ValueNode
import org.mule.weave.v2.model.service.WeaveRuntimePermission
import org.mule.weave.v2.model.types.{ArrayType, StringType}
import org.mule.weave.v2.model.values.{FunctionValue, SecurityCheckFunctionValue, Value}

class SecurityCheckFunctionDecoratorNode(node: ValueNode[_], permissions:ValueNode[_]) extends ValueNode[Array[Value[_]] => Value[_]]{

  // Resolved on first execution and reused afterwards
  private var perms:Array[WeaveRuntimePermission] = _;

  override protected def doExecute(implicit ctx: ExecutionContext): Value[Array[Value[_]] => Value[_]] = {
    val value = node.execute
    // The permissions expression is evaluated only on the first call, so later calls reuse that
    // list even under a different execution context.
    if(perms == null){
      // Each array element is coerced to a string and becomes one WeaveRuntimePermission, in the
      // same order.
      perms = ArrayType.coerce(permissions.execute).evaluate.toIterator.map{
        v=>
          new WeaveRuntimePermission(StringType.coerce(v).evaluate)
      }.toArray
    }

    new SecurityCheckFunctionValue(value.asInstanceOf[FunctionValue], perms)
  }
}
