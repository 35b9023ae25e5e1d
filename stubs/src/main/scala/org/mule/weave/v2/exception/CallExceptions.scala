// Stand-in for the weave engine's call and coercion errors: too few arguments, no overload for the argument types,
// a value that cannot become the wanted type, and an error raised by a script's function.
package org.mule.weave.v2.exception

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.model.values.{FunctionParameter, Value}
import org.mule.weave.v2.parser.location.Location

class NotEnoughArgumentsException(val location: Location, val argumentsCount: Int, val parameters: Seq[FunctionParameter]) extends RuntimeException with ExecutionException {
  override def message: String =
    s"$argumentsCount arguments given, the function takes (${parameters.map(p => p.name + ": " + p.wtype.name()).mkString(", ")})."
}

class UnexpectedFunctionCallTypesException(val location: Location, val name: String, val arguments: Array[Value[_]], val expected: Array[Array[Type]]) extends RuntimeException with ExecutionException {
  private val argumentTypes = {
    val ctx = EvaluationContext()
    arguments.map(_.valueType(ctx).name()).mkString("(", ", ", ")")
  }

  override def message: String =
    s"Cannot call `$name` with $argumentTypes; it takes ${expected.map(_.map(_.name()).mkString("(", ", ", ")")).mkString(" or ")}."
}

class UnsupportedTypeCoercionException(val location: Location, val sourceType: Type, val targetType: Type) extends RuntimeException with ExecutionException {
  override def message: String = s"Cannot coerce ${sourceType.name()} to ${targetType.name()}."
}

class UserException(val location: Location, val message: String) extends RuntimeException with ExecutionException
