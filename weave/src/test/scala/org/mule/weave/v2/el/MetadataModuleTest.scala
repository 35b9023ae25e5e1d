/*
 * Checks that a module defined only by metadata types becomes a DataWeave module. The shared
 * fields `module` and `bindings` feed both tests. The loader parses the module into function and
 * var directives whose bodies are `???`. The tooling helper renders the same module as source text
 * at a path built from its name. It also turns the payload binding's object type into a weave
 * type.
 */
package org.mule.weave.v2.el

import java.util.Collections

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.metadata.api.builder.BaseTypeBuilder
import org.mule.metadata.api.model.{MetadataFormat, MetadataType}
import org.mule.metadata.message.api.el.{ModuleDefinition, TypeBindings}
import org.mule.weave.v2.parser.ast.module.{FunctionDirective, VarDirective}
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ParsingContext
import org.mule.weave.v2.tooling.MuleWeaveToolingHelper

import scala.collection.JavaConverters._

class MetadataModuleTest {

  /**
   * A def, not a val, so each use calls `BaseTypeBuilder.create` again and every type below starts
   * from a fresh builder.
   */
  private def java = BaseTypeBuilder.create(MetadataFormat.JAVA)

  /**
   * A function with `text` required and `trim` optional returning a number, plus an array of
   * strings. The expected texts show `trim` written as an ordinary parameter, with no optional
   * marker.
   */
  private val module = new ModuleDefinition("tools", Map[String, MetadataType](
    "size" -> java.functionType().addParameterOf("text", java.stringType()).addOptionalParameterOf("trim", java.booleanType()).returnType(java.numberType()).build(),
    "names" -> java.arrayType().of(java.stringType()).build()).asJava)

  /**
   * The payload is an object with one required numeric field `id`. The module list holds only
   * `tools`, so any other name has nothing to load.
   */
  private val bindings = {
    val payload = java.objectType()
    payload.addField().key("id").value(java.numberType()).required(true)
    new TypeBindings(Map[String, MetadataType]("payload" -> payload.build()).asJava, Collections.singletonList(module))
  }

  @Test
  def hostModuleLoadsAsWeaveModule(): Unit = {
    val loader = new MetadataTypeModuleLoader(bindings)
    val name = NameIdentifier("tools")
    // `loadModule` returns an Option, so `.get` fails the test here if the name is not resolved.
    val parsed = loader.loadModule(name, new ParsingContext(name)).get.getResult().astNode
    assertEquals(List(FunctionDirective("size", "text: String,trim: Boolean", Some("Number"), "???"), VarDirective("names", Some("Array<String>"), "???")), parsed.directives)
    // A name matching no module in the bindings yields an empty Option rather than an error.
    assertTrue(loader.loadModule(NameIdentifier("other"), new ParsingContext(name)).isEmpty)
  }

  @Test
  def toolingSeesBindingsAndModules(): Unit = {
    assertEquals("{|id: Number|}", MuleWeaveToolingHelper.toImplicitInputs(bindings).inputs("payload").toString)
    // The name `a::tools` becomes the url `/a/tools.dwl`: the name segments are joined with
    // slashes and `.dwl` is added.
    val resource = MuleWeaveToolingHelper.toWeaveResource(NameIdentifier("a::tools"), module)
    assertEquals("/a/tools.dwl", resource.url)
    assertEquals("fun size (text: String,trim: Boolean): Number = ???\nvar names: Array<String> = ???", resource.content)
    assertNull(MuleWeaveToolingHelper.toWeaveType(null))
  }
}
