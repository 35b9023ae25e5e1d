/*
 * Builds the fixed message for an infix call whose function has no function definition type.
 */
package org.mule.weave.v2.parser

object FunctionInjectionNotPossibleMessage {

  def apply(): Message = new Message("This function is avoiding function injection on infix call as is does not have a function definition type.")
}
