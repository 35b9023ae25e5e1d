/*
 * Loads modules on demand from the given type bindings: a module name that resolves there becomes
 * a script of stub declarations, one per identifier, which is then parsed into a module node. Each
 * declaration keeps the identifier's converted weave type and has ??? as its body. Function types
 * become fun declarations with typed parameters; every other type becomes a typed var.
 */
package org.mule.weave.v2.el

import org.mule.metadata.message.api.el.{ModuleDefinition, TypeBindings}
import org.mule.weave.v2.WeaveTypesConverter._
import org.mule.weave.v2.parser.ModuleParser
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleLoader, ParsingContext, ParsingResult, PhaseResult}
import org.mule.weave.v2.sdk.{ParsingContextFactory, WeaveResource}
import org.mule.weave.v2.ts._

import scala.collection.JavaConverters._

class MetadataTypeModuleLoader(typeBindings: TypeBindings) extends ModuleLoader {

  // Builds a stub module script declaring every identifier with its weave type
  def transform(nameIdentifier: NameIdentifier, definition: ModuleDefinition, moduleContext: ParsingContext): PhaseResult[ParsingResult[ModuleNode]] = {
    val elements = definition.identifiers().asScala.toSeq
    val directives = elements.map(name => {
      // Assumes lookup finds every name that identifiers() lists; Optional.get throws when one is
      // absent.
      val metadataType = definition.lookup(name).get()
      val weaveType = toWeaveType(metadataType)
      weaveType match {
        case func: FunctionType =>
          // Parameters are joined with commas and no spaces.
          s"fun $name (${func.params.map(p => p.name + ": " + p.wtype.toString).mkString(",")}): ${func.returnType.toString} = ???"
        case array: ArrayType =>
          s"var $name: ${weaveType.toString} = ???"
        case obj: ObjectType =>
          s"var $name: ${weaveType.toString} = ???"
        case x =>
          s"var $name: ${weaveType.toString} = ???"
      }
    })
    val script = directives.mkString("\n")
    // Runs only the parsing phase, on an anonymous resource and a fresh context; moduleContext is
    // not used.
    ModuleParser.parse(ModuleParser.parsingPhase, WeaveResource.anonymous(script), ParsingContextFactory.createParsingContext())
  }

  override def loadModule(nameIdentifier: NameIdentifier, moduleContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
    // Yields None when the bindings hold no module under this name.
    val mayBeModule = typeBindings.lookupModule(nameIdentifier.name)
    if (mayBeModule.isPresent) {
      Some(transform(nameIdentifier, mayBeModule.get(), moduleContext))
    } else {
      None
    }
  }
}
