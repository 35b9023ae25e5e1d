/*
 * Exposes CeilNumberFunctionValue as the only entry in a one-element value sequence.
 */
package org.mule.weave.v2.module.core.functions.math

object CeilFunctionValue {

  val value = Seq(CeilNumberFunctionValue)

}
