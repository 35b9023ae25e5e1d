/*
 * Converts a string value to dashed form through Inflector.dasherize, and exposes that single
 * unary function as the one-element sequence DasherizeFunctionValue.value.
 */
package org.mule.weave.v2.module.core.functions.stringops

import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.{StringValue, Value}
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.module.core.functions.UnaryFunctionValue

object StringDasherizeFunctionValue extends UnaryFunctionValue {
  override val R: StringType.type = StringType

  override def evaluate(v: Value[String])(implicit ctx: EvaluationContext): Value[_] = {
    val str = v.evaluate
    // Empty input returns StringValue.empty directly and never reaches Inflector.
    if (str.isEmpty) {
      StringValue.empty
    } else {
      // The new value is tagged UnknownLocationCapable instead of keeping the location of the
      // input value.
      StringValue(Inflector.dasherize(str), UnknownLocationCapable)
    }
  }
}

object DasherizeFunctionValue {
  val value: Seq[StringDasherizeFunctionValue.type] = Seq(StringDasherizeFunctionValue)
}
