// Stand-in for the weave engine's module/variable name.
package org.mule.weave.v2.parser.ast.variables

case class NameIdentifier(name: String) {
  override def toString: String = name
}
