/*
 * Adapts Mule metadata into DataWeave tooling values: type bindings become implicit inputs, module
 * definitions become weave resources, and single metadata types become weave types.
 */
package org.mule.weave.v2.tooling

import org.mule.metadata.api.model.MetadataType
import org.mule.metadata.message.api.el.ModuleDefinition
import org.mule.metadata.message.api.el.TypeBindings
import org.mule.weave.v2.WeaveTypesConverter
import org.mule.weave.v2.editor.ImplicitInput
import org.mule.weave.v2.el.metadata.ModuleDefinitionModuleLoader
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.WeaveResource
import org.mule.weave.v2.ts.WeaveType

object MuleWeaveToolingHelper {

  def toImplicitInputs(context: TypeBindings): ImplicitInput = {
    val implicitInput = new ImplicitInput()
    val variables = context.identifiers().iterator()
    while (variables.hasNext) {
      val name = variables.next()
      // The get assumes each identifier listed by the bindings also has a lookup result, and it
      // throws if that result is absent.
      val weaveType: WeaveType = WeaveTypesConverter.toWeaveType(context.lookup(name).get)
      implicitInput.addInput(name, weaveType)
    }
    implicitInput
  }

  def toWeaveResource(nameIdentifier: NameIdentifier, definition: ModuleDefinition): WeaveResource = ModuleDefinitionModuleLoader.transform(nameIdentifier, definition)

  def toWeaveType(metadata: MetadataType): WeaveType = {
    // Null metadata is returned as null and never reaches the converter.
    if (metadata == null) {
      return null
    } else {
      WeaveTypesConverter.toWeaveType(metadata)
    }
  }

}
