/*
 * Holds an operator name and its argument values, printed as "name -> a, b".
 */
package org.mule.weave.v2.debugger

@SerialVersionUID(1000L)
case class OperatorDebuggerValue(name: String, params: Array[DebuggerValue]) extends DebuggerValue {
  
  override def toString: String = s"${name} -> ${params.mkString(", ")}" 

}
