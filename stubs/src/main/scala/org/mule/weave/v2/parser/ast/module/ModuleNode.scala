// Stand-in for the weave engine's parsed module: its declarations, each kept with the text of its types and body.
package org.mule.weave.v2.parser.ast.module

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

sealed trait ModuleDirective {
  def name: String
}

case class TypeDirective(name: String, typeExpression: String) extends ModuleDirective

case class VarDirective(name: String, typeExpression: Option[String], body: String) extends ModuleDirective

case class FunctionDirective(name: String, parameters: String, returnType: Option[String], body: String) extends ModuleDirective

case class ModuleNode(nameIdentifier: NameIdentifier, directives: Seq[ModuleDirective])
