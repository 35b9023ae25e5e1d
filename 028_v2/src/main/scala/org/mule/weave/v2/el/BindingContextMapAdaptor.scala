/*
 * Presents a Mule binding context as a read-only Scala map from binding names to weave values,
 * adapting each value when it is looked up or iterated rather than up front. get and iterator both
 * route through adaptToWeaveValue, and + and - first copy every adapted binding into an ordinary
 * map.
 */
package org.mule.weave.v2.el

import org.mule.runtime.api.el.{BindingContext, ExpressionFunction}
import org.mule.runtime.api.metadata.TypedValue
import org.mule.weave.v2.model.values.Value

import scala.collection.JavaConverters._

class BindingContextMapAdaptor(bindingContext: BindingContext) extends Map[String, Value[_]] {

  /**
   * The result is a detached copy, so later changes in the binding context are not reflected in
   * it.
   */
  override def +[V1 >: Value[_]](kv: (String, V1)): Map[String, V1] = {
    iterator.toMap + kv
  }

  override def get(key: String): Option[Value[_]] = {
    val value = bindingContext.lookup(key)
    if (value.isPresent) {
      Some(adaptToWeaveValue(key, value.get()))
    } else {
      None
    }
  }

  /**
   * An expression function becomes a function value named by the identifier, checked before the
   * variables-name case.
   */
  def adaptToWeaveValue(identifier: String, value: TypedValue[_]): Value[_] = {
    value.getValue match {
      case f: ExpressionFunction =>
        new ExpressionFunctionToFunctionValueAdapter(() => identifier, f)
      case _ =>
        // The variables binding is wrapped in its own value type
        if (identifier.equals(WeaveExpressionMetadataResolver.VARIABLES_VARIABLE_NAME)) {
          VariablesValue(value, identifier)
        } else {
          MuleTypedValue(value, identifier)
        }
    }

  }

  /**
   * Every pass builds fresh wrappers for each binding.
   */
  override def iterator: Iterator[(String, Value[_])] = {
    bindingContext.bindings().iterator().asScala.map {
      binding => (binding.identifier(), adaptToWeaveValue(binding.identifier(), binding.value()))
    }
  }

  override def -(key: String): Map[String, Value[_]] = {
    iterator.toMap - key
  }
}

object BindingContextMapAdaptor {

  def apply(bindingContext: BindingContext): BindingContextMapAdaptor = new BindingContextMapAdaptor(bindingContext)

}
