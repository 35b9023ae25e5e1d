/*
 * Invokes a runtime value as a function, with a fixed count of zero to thirteen arguments or with
 * an array. Each fixed-count overload first checks whether the value is the matching
 * FunctionNValue and, if so, calls its function directly. Otherwise the overload, like the array
 * form, goes through callFunction. That method coerces the value to a FunctionValue, fills missing
 * arguments from parameter defaults and evaluates it. No state is kept; the EvaluationContext is
 * passed through every call.
 */
package org.mule.weave.v2.runtime

import org.mule.weave.v2.exception.NotEnoughArgumentsException
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.FunctionType
import org.mule.weave.v2.model.values._

object FunctionInvoker {

  /**
   * Thirteen-argument form; the overloads below repeat this shape with one fewer argument each,
   * down to none. A Function13Value skips coercion and default filling and gets the arguments as
   * given. Any other value, including a function of another arity, falls back to callFunction,
   * where defaults can supply missing arguments.
   */
  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_], param7: Value[_], param8: Value[_], param9: Value[_], param10: Value[_], param11: Value[_], param12: Value[_], param13: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function13Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12, param13)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12, param13)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_], param7: Value[_], param8: Value[_], param9: Value[_], param10: Value[_], param11: Value[_], param12: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function12Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11, param12)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_], param7: Value[_], param8: Value[_], param9: Value[_], param10: Value[_], param11: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function11Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_], param7: Value[_], param8: Value[_], param9: Value[_], param10: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function10Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_], param7: Value[_], param8: Value[_], param9: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function9Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6, param7, param8, param9)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_], param7: Value[_], param8: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function8Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6, param7, param8)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6, param7, param8)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_], param7: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function7Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6, param7)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6, param7)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_], param6: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function6Value => func.function.call(ctx, param1, param2, param3, param4, param5, param6)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5, param6)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_], param5: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function5Value => func.function.call(ctx, param1, param2, param3, param4, param5)
      case _ => callFunction(function, ctx, param1, param2, param3, param4, param5)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_], param4: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function4Value => func.function.call(ctx, param1, param2, param3, param4)
      case _ => callFunction(function, ctx, param1, param2, param3, param4)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_], param3: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function3Value => func.function.call(ctx, param1, param2, param3)
      case _ => callFunction(function, ctx, param1, param2, param3)
    }
  }

  def call(function: Value[_], param1: Value[_], param2: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function2Value => func.function.call(ctx, param1, param2)
      case _ => callFunction(function, ctx, param1, param2)
    }
  }

  def call(function: Value[_], param1: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function1Value => func.function.call(ctx, param1)
      case _ => callFunction(function, ctx, param1)
    }
  }

  def call(function: Value[_],
           ctx: EvaluationContext): Value[_] = {
    function match {
      case func: Function0Value => func.function.call(ctx)
      case _ => callFunction(function, ctx)
    }
  }


  /**
   * Array form for callers that know the argument count only at run time. It always takes the
   * generic path, and the result is only cast to Value[Any].
   */
  def call(function: Value[_], args: Array[Value[_]],
           ctx: EvaluationContext): Value[Any] = {
    callFunction(function, ctx, args: _*).asInstanceOf[Value[Any]]
  }

  /**
   * Generic path. The result comes from FunctionValue.evaluate, given an array that matches the
   * declared parameters once defaults have filled the gap. When a missing position has no default,
   * it throws NotEnoughArgumentsException with the function's location, the given count and the
   * parameters.
   */
  private def callFunction(function: Value[_], ctx: EvaluationContext, args: Value[_]*): Value[_] = {
    // Coercion runs on every generic call; only the type-matched branches in the overloads avoid
    // it.
    val functionValue: FunctionValue = FunctionType.coerce(function)(ctx)
    val parameters: Seq[FunctionParameter] = functionValue.parameters
    val paramCount = parameters.size
    val argsSize = args.size
    // With an exact count, args pass through unchanged and no default is read, even where
    // parameters declare one.
    if (argsSize == paramCount) {
      functionValue.evaluate(ctx)(args.toArray)
    } else {
      // Only the first parameter decides where defaults go. With no default on it (or no
      // parameters), missing arguments are taken to be trailing ones; otherwise they are leading ones.
      if (parameters.isEmpty || !parameters.head.value.isDefined) {
        // Missing trailing parameters are filled with their default values
        val actualArgs = parameters.zipWithIndex.map(x => x match {
          case (param, paramIndex) => {
            // Example: parameters (a, b = 1) with one argument x. Because a has no default, index
            // 0 takes x and index 1, which is past argsSize 1, takes b's default, giving [x, 1].
            if (paramIndex >= argsSize) {
              val defaultValue: Option[ValueProvider] = param.value
              if (defaultValue.isDefined) {
                // A default is evaluated against ctx on each call, and only for positions the
                // caller left out.
                defaultValue.get.value(ctx)
              } else {
                // A missing position without a default, for example (a, b) called with one
                // argument, ends the call here.
                throw new NotEnoughArgumentsException(function.location(), argsSize, parameters)
              }
            } else {
              args(paramIndex)
            }
          }
        })
        functionValue.evaluate(ctx)(actualArgs.toArray)
      } else {
        // Missing leading parameters are filled with their default values, followed by the given args
        val missingParams = paramCount - argsSize
        val actualArgs = parameters.slice(0, missingParams).map(param => param.value match {
          case Some(valueProvider) => valueProvider.value(ctx)
          // Every leading parameter that gets filled needs a default: (a = 1, b, c) called with
          // one argument fills a and b, and b has none, so the call throws.
          case _ => throw new NotEnoughArgumentsException(function.location(), argsSize, parameters)
        }) ++ args
        functionValue.evaluate(ctx)(actualArgs.toArray)
      }
    }
  }

}
