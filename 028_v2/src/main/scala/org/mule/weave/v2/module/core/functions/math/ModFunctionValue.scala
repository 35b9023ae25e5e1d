/*
 * Wraps ModuleNumberFunctionValue in a one-element sequence.
 */
package org.mule.weave.v2.module.core.functions.math

object ModFunctionValue {
  val value = Seq(ModuleNumberFunctionValue)
}
