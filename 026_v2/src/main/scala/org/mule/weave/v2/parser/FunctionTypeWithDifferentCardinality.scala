/*
 * Builds the fixed message for function type declarations that have different parameter counts.
 */
package org.mule.weave.v2.parser

object FunctionTypeWithDifferentCardinality {
  def apply(): Message = new Message("Function type declaration have different cardinality only the one with less params is going to be injected.")
}
