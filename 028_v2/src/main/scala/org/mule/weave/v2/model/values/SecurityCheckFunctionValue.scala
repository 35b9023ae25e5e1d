/*
 * Wraps another function value so that each of its call and callInline overloads runs inside the
 * security manager's executeWith, with a fixed permission array and the delegate's source
 * location. The call itself is passed as a thunk, so the delegate runs only from within
 * executeWith. Metadata such as name, types, parameters, arity and overloads comes straight from
 * the delegate, so the wrapper looks the same as the function it guards. The security manager is
 * taken from the implicit evaluation context on each invocation, not stored in the wrapper.
 */
package org.mule.weave.v2.model.values

import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.service.{WeaveRuntimePermission}
import org.mule.weave.v2.model.types.Type
import org.mule.weave.v2.parser.location.Location

/**
  * Wraps a function so that every invocation of the delegate runs through the security manager
  * with the given permissions.
  */
class SecurityCheckFunctionValue(val delegate: FunctionValue,permissions:Array[WeaveRuntimePermission]) extends FunctionValue {

  /**
   * A val, so the delegate's name is read once, when the wrapper is constructed.
   */
  override val name: Option[String] = delegate.name

  override def returnType(implicit ctx: EvaluationContext): Option[Type] = delegate.returnType

  override def valueType(implicit ctx: EvaluationContext): Type = delegate.valueType

  /**
   * Each invocation follows one pattern: build a closure over the delegate call and arguments,
   * then hand it with the permissions and location to executeWith. Any new overload needs the same
   * wrapping, or the delegate would be called outside executeWith.
   */
  override def call()(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.call())
  }

  /**
   * Inline calls are wrapped the same way as regular calls, so neither call path reaches the
   * delegate directly.
   */
  override def callInline()(implicit ctx: EvaluationContext): Value[_] = ctx.serviceManager.securityManager.executeWith(
    permissions,
    location,
    () => delegate.callInline())

  override def call(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.call(arg1))
  }

  override def callInline(arg1: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.callInline(arg1))
  }

  override def call(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.call(arg1, arg2))
  }

  override def callInline(arg1: Value[_], arg2: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.callInline(arg1, arg2))
  }

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.call(arg1, arg2, arg3))
  }

  override def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.callInline(arg1, arg2, arg3))
  }

  override def call(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.call(arg1, arg2, arg3, arg4))
  }

  override def callInline(arg1: Value[_], arg2: Value[_], arg3: Value[_], arg4: Value[_])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.callInline(arg1, arg2, arg3, arg4))
  }

  /**
   * The array form covers calls with more than four arguments, and its arguments are passed to the
   * delegate unchanged.
   */
  override def callInline(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.callInline(args))
  }

  override def isOverloaded: Boolean = delegate.isOverloaded

  override def overloads: Array[FunctionValue] = delegate.overloads

  override def label: String = delegate.label

  /**
   * Lazy, so the delegate's parameter types are read on first access rather than at construction.
   */
  override lazy val parameterTypes: Array[Type] = delegate.parameterTypes

  override lazy val functionParamTypes = delegate.functionParamTypes

  override def maxParams: Int = delegate.maxParams

  /**
   * Unlike the lazy fields above, this is read from the delegate as soon as the wrapper is built.
   */
  override val paramsTypesRequiresMaterialize: Boolean = delegate.paramsTypesRequiresMaterialize

  override def call(args: Array[Value[_]])(implicit ctx: EvaluationContext): Value[_] = {
    ctx.serviceManager.securityManager.executeWith(
      permissions,
      location,
      () => delegate.call(args))
  }

  override val parameters: Array[FunctionParameter] = delegate.parameters

  override def minParams: Int = delegate.minParams

  /**
   * Returns the delegate's location, which each wrapped call passes to executeWith.
   */
  override def location(): Location = delegate.location()
}
