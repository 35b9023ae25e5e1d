// Stand-in for the weave engine's module parser. It reads only declarations, one a line: `type T = <type>`,
// `var v[: <type>] = <expression>` and `fun f(<params>)[: <type>] = <expression>` (with comments and a `%dw 2.0`
// header); anything else is a parse error with its location.
package org.mule.weave.v2.parser

import org.mule.weave.v2.parser.ast.module.{FunctionDirective, ModuleDirective, ModuleNode, TypeDirective, VarDirective}
import org.mule.weave.v2.parser.location.{Position, WeaveLocation}
import org.mule.weave.v2.parser.phase.{ParsingContext, ParsingResult, PhaseResult}
import org.mule.weave.v2.sdk.WeaveResource

import scala.collection.mutable.ArrayBuffer

class ParsingPhase(val name: String)

object ModuleParser {

  val parsingPhase: ParsingPhase = new ParsingPhase("parsing")

  private val TypeLine = """type\s+([A-Za-z_][A-Za-z0-9_]*)\s*=\s*(\S.*)""".r
  private val VarLine = """var\s+([A-Za-z_][A-Za-z0-9_]*)\s*(?::\s*(\S.*?))?\s*=\s*(\S.*)""".r
  private val FunLine = """fun\s+([A-Za-z_][A-Za-z0-9_]*)\s*\((.*?)\)\s*(?::\s*(\S.*?))?\s*=\s*(\S.*)""".r

  def parse(phase: ParsingPhase, resource: WeaveResource, parsingContext: ParsingContext): PhaseResult[ParsingResult[ModuleNode]] = {
    val directives = ArrayBuffer[ModuleDirective]()
    val errors = ArrayBuffer[(WeaveLocation, Message)]()
    var offset = 0
    resource.content.split("\n", -1).zipWithIndex.foreach {
      case (line, index) =>
        val text = line.trim
        text match {
          case "" =>
          case comment if comment.startsWith("//") || comment.startsWith("%dw") =>
          case TypeLine(name, typeExpression) => directives += TypeDirective(name, typeExpression.trim)
          case FunLine(name, params, returnType, body) => directives += FunctionDirective(name, params.trim, Option(returnType), body.trim)
          case VarLine(name, typeExpression, body) => directives += VarDirective(name, Option(typeExpression), body.trim)
          case other =>
            val column = line.indexOf(other) + 1
            val start = Position(offset + column - 1, index + 1, column)
            errors += ((WeaveLocation(start, start, parsingContext.nameIdentifier), new Message(s"Unsupported module declaration `$other`")))
        }
        offset += line.length + 1
    }
    val duplicates = directives.groupBy(_.name).filter(_._2.size > 1).keys
    duplicates.foreach(name => errors += ((WeaveLocation(Position(0, 1, 1), Position(0, 1, 1), parsingContext.nameIdentifier), new Message(s"`$name` is declared more than once"))))
    if (errors.nonEmpty) new PhaseResult(None, errors, Seq())
    else new PhaseResult(Some(new ParsingResult(resource, ModuleNode(parsingContext.nameIdentifier, directives.toList))), Seq(), Seq())
  }
}
