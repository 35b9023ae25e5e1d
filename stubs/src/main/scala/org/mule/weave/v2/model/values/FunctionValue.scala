// Stand-in for the weave engine's function values: parameters with optional defaults, calls with one to four
// arguments or an array, and the Java-facing function forms of arity 0 to 13 (WeaveFunctionN + FunctionNValue).
package org.mule.weave.v2.model.values

import org.mule.weave.v2.exception.NotEnoughArgumentsException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.capabilities.UnknownLocationCapable
import org.mule.weave.v2.model.types.{AnyType, FunctionType, Type}
import org.mule.weave.v2.parser.location.Location

/** Gives a parameter its default value. */
trait ValueProvider {
  def value(ctx: EvaluationContext): Value[_]
}

case class FunctionParameter(name: String, wtype: Type, value: Option[ValueProvider] = None)

trait FunctionValue extends Value[Array[Value[_]] => Value[_]] {

  def name: Option[String] = None

  def parameters: Array[FunctionParameter]

  /** Runs the function on its arguments, one per parameter. */
  def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_]

  override def evaluate(implicit ctx: EvaluationContext): Array[Value[_]] => Value[_] = args => call(args)

  override def valueType(implicit ctx: EvaluationContext): Type = FunctionType

  def returnType(implicit ctx: EvaluationContext): Option[Type] = None

  def call()(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]]())

  def call(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1))

  def call(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2))

  def call(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2, arg3))

  def call(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(Array[Value[_]](arg1, arg2, arg3, arg4))

  /** Inline calls (an interpreter's shortcut) run as plain calls. */
  def callInline()(implicit ctx: EvaluationContext): Value[_] = call()

  def callInline(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1)

  def callInline(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1, arg2)

  def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1, arg2, arg3)

  def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = call(arg1, arg2, arg3, arg4)

  def callInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = call(args)

  def isOverloaded: Boolean = false

  def overloads: Array[FunctionValue] = Array(this)

  def label: String = name.getOrElse("anonymous")

  lazy val parameterTypes: Array[Type] = parameters.map(_.wtype)

  /** The parameter types of this function's overloads, one array per overload. */
  lazy val functionParamTypes: Array[Array[Type]] = overloads.map(_.parameterTypes)

  def maxParams: Int = parameters.length

  def minParams: Int = parameters.count(_.value.isEmpty)

  def paramsTypesRequiresMaterialize: Boolean = false

  override def location(): Location = UnknownLocationCapable.location()

  /** The arguments coerced to the parameter types; a call with another count of arguments is refused. */
  protected def checkArguments(args: Array[Value[_]])(implicit ctx: EvaluationContext): Array[Value[_]] = {
    if (args.length != parameters.length) throw new NotEnoughArgumentsException(location(), args.length, parameters)
    args.zip(parameters).map { case (arg, param) => if (param.wtype == AnyType) arg else param.wtype.coerce(arg, arg): Value[_] }
  }
}

/** A function over an array of arguments, from Java. */
trait WeaveFunction {
  def call(ctx: EvaluationContext, args: Array[Value[_]]): Value[_]
}

class DefaultFunctionValue(val function: WeaveFunction, override val parameters: Array[FunctionParameter]) extends FunctionValue {
  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = function.call(ctx, checkArguments(args))
}

object ValuesHelper {
  def array(values: Value[_]*): Array[Value[_]] = values.toArray
}

trait WeaveFunction0 {
  def call(ctx: EvaluationContext): Value[_]
}

class Function0Value(val function: WeaveFunction0) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array()

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    checkArguments(args)
    function.call(ctx)
  }
}

trait WeaveFunction1 {
  def call(ctx: EvaluationContext, arg1: Value[_]): Value[_]
}

class Function1Value(val function: WeaveFunction1, p0: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0))
  }
}

trait WeaveFunction2 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_]): Value[_]
}

class Function2Value(val function: WeaveFunction2, p0: FunctionParameter, p1: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1))
  }
}

trait WeaveFunction3 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_]): Value[_]
}

class Function3Value(val function: WeaveFunction3, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2))
  }
}

trait WeaveFunction4 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_]): Value[_]
}

class Function4Value(val function: WeaveFunction4, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3))
  }
}

trait WeaveFunction5 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_]): Value[_]
}

class Function5Value(val function: WeaveFunction5, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4))
  }
}

trait WeaveFunction6 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_]): Value[_]
}

class Function6Value(val function: WeaveFunction6, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5))
  }
}

trait WeaveFunction7 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_], arg7: Value[_]): Value[_]
}

class Function7Value(val function: WeaveFunction7, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter, p6: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5, p6)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5), a(6))
  }
}

trait WeaveFunction8 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_], arg7: Value[_], arg8: Value[_]): Value[_]
}

class Function8Value(val function: WeaveFunction8, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter, p6: FunctionParameter, p7: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5, p6, p7)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5), a(6), a(7))
  }
}

trait WeaveFunction9 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_], arg7: Value[_], arg8: Value[_], arg9: Value[_]): Value[_]
}

class Function9Value(val function: WeaveFunction9, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter, p6: FunctionParameter, p7: FunctionParameter, p8: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5, p6, p7, p8)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5), a(6), a(7), a(8))
  }
}

trait WeaveFunction10 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_], arg7: Value[_], arg8: Value[_], arg9: Value[_], arg10: Value[_]): Value[_]
}

class Function10Value(val function: WeaveFunction10, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter, p6: FunctionParameter, p7: FunctionParameter, p8: FunctionParameter, p9: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5), a(6), a(7), a(8), a(9))
  }
}

trait WeaveFunction11 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_], arg7: Value[_], arg8: Value[_], arg9: Value[_], arg10: Value[_], arg11: Value[_]): Value[_]
}

class Function11Value(val function: WeaveFunction11, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter, p6: FunctionParameter, p7: FunctionParameter, p8: FunctionParameter, p9: FunctionParameter, p10: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5), a(6), a(7), a(8), a(9), a(10))
  }
}

trait WeaveFunction12 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_], arg7: Value[_], arg8: Value[_], arg9: Value[_], arg10: Value[_], arg11: Value[_], arg12: Value[_]): Value[_]
}

class Function12Value(val function: WeaveFunction12, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter, p6: FunctionParameter, p7: FunctionParameter, p8: FunctionParameter, p9: FunctionParameter, p10: FunctionParameter, p11: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5), a(6), a(7), a(8), a(9), a(10), a(11))
  }
}

trait WeaveFunction13 {
  def call(ctx: EvaluationContext, arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_], arg5: Value[_], arg6: Value[_], arg7: Value[_], arg8: Value[_], arg9: Value[_], arg10: Value[_], arg11: Value[_], arg12: Value[_], arg13: Value[_]): Value[_]
}

class Function13Value(val function: WeaveFunction13, p0: FunctionParameter, p1: FunctionParameter, p2: FunctionParameter, p3: FunctionParameter, p4: FunctionParameter, p5: FunctionParameter, p6: FunctionParameter, p7: FunctionParameter, p8: FunctionParameter, p9: FunctionParameter, p10: FunctionParameter, p11: FunctionParameter, p12: FunctionParameter) extends FunctionValue {
  override val parameters: Array[FunctionParameter] = Array(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12)

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    val a = checkArguments(args)
    function.call(ctx, a(0), a(1), a(2), a(3), a(4), a(5), a(6), a(7), a(8), a(9), a(10), a(11), a(12))
  }
}
