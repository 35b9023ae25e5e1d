package org.mule.weave.v2.el

import org.mule.runtime.api.el.{BindingContext, ExpressionFunction}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.AnyType
import org.mule.weave.v2.model.values.{FunctionParameter, FunctionValue, Value}

import scala.collection.JavaConverters._

/**
 * A host function called from weave: the arguments go to the host as host values and its result comes back as a
 * weave value.
 */
class ExpressionFunctionToFunctionValueAdapter(functionName: () => String, function: ExpressionFunction) extends FunctionValue {

  override def name: Option[String] = Some(functionName())

  override lazy val parameters: Array[FunctionParameter] = function.parameterNames().asScala.map(FunctionParameter(_, AnyType)).toArray

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val checked = checkArguments(args)
    JavaValues.toWeave(function.call(checked.map(JavaValues.toJava), BindingContext.builder().build()))
  }
}
