package org.mule.weave.v2.el.metadata

import org.mule.metadata.message.api.el.ModuleDefinition
import org.mule.weave.v2.WeaveTypesConverter
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.{NameIdentifierHelper, WeaveResource}
import org.mule.weave.v2.ts.FunctionType

import scala.collection.JavaConverters._

/**
 * Writes a host module definition as weave module text: a `fun` signature for each function and a typed `var` for
 * each other element, all with `???` bodies.
 */
object ModuleDefinitionModuleLoader {

  def transform(nameIdentifier: NameIdentifier, definition: ModuleDefinition): WeaveResource = {
    val directives = definition.identifiers().asScala.toSeq.map(name => {
      WeaveTypesConverter.toWeaveType(definition.lookup(name).get()) match {
        case func: FunctionType =>
          s"fun $name (${func.params.map(p => p.name + ": " + p.wtype.toString).mkString(",")}): ${func.returnType.toString} = ???"
        case weaveType =>
          s"var $name: ${weaveType.toString} = ???"
      }
    })
    WeaveResource(NameIdentifierHelper.toWeaveFilePath(nameIdentifier), directives.mkString("\n"))
  }
}
