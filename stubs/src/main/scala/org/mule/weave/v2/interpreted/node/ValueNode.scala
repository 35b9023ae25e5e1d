// Stand-in for the weave engine's interpreter nodes and its overload dispatch: a node executes to a value; an
// overload is found for argument values by their types, coercing the arguments when no overload takes them as
// they are.
package org.mule.weave.v2.interpreted.node

import org.mule.weave.v2.interpreted.ExecutionContext
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{FunctionValue, Value}
import org.mule.weave.v2.parser.location.{Location, LocationCapable, UnknownLocation}

import scala.util.Try

trait ValueNode[T] extends LocationCapable {
  def execute(implicit ctx: ExecutionContext): Value[T] = doExecute

  protected def doExecute(implicit ctx: ExecutionContext): Value[T]

  override def location(): Location = UnknownLocation

  def canEqual(that: Any): Boolean = that != null && that.getClass == getClass
}

object FunctionDispatchingHelper {

  /** The arguments with those at the given indexes coerced to the function's parameter types; null when one cannot be. */
  def tryToCoerceOnly(args: Array[Value[_]], function: FunctionValue, paramsToCoerce: Seq[Int])(implicit ctx: EvaluationContext): Array[Value[_]] = {
    val result = args.clone()
    for (i <- paramsToCoerce) {
      val coerced = Try(function.parameters(i).wtype.coerce(args(i)): Value[_])
      if (coerced.isFailure) return null
      result(i) = coerced.get
    }
    result
  }

  /** The functions that take more of the argument types as they are come first. */
  def sortByParameterTypeWeight(functions: Array[FunctionValue], argTypes: Array[Type]): Array[FunctionValue] =
    functions.sortBy(f => -f.parameters.zip(argTypes).count { case (p, t) => p.wtype == t || t.baseType == p.wtype })

  /** The first function whose parameters take the values, some coerced: the function, the arguments and the indexes coerced. */
  def findMatchingFunctionWithCoercion(values: Array[Value[_]], functions: Array[FunctionValue])(implicit ctx: EvaluationContext): Option[(FunctionValue, Array[Value[_]], Seq[Int])] = {
    functions.iterator.filter(_.parameters.length == values.length).map(function => {
      val toCoerce = values.indices.filterNot(i => function.parameters(i).wtype.accepts(values(i)))
      val coerced = tryToCoerceOnly(values, function, toCoerce)
      if (coerced == null) None else Some((function, coerced, toCoerce))
    }).collectFirst { case Some(found) => found }
  }
}
