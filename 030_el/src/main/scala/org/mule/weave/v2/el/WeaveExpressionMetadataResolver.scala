package org.mule.weave.v2.el

object WeaveExpressionMetadataResolver {

  /**
   * The binding that holds the flow variables, a map of typed values.
   */
  val VARIABLES_VARIABLE_NAME: String = "vars"
}
