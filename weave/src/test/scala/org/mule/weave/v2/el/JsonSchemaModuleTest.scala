/*
 * Exercises JSON schema support. The jsonschema module loader turns schema files into weave type
 * declarations, read from the class path and from a jar. The JSON type loader maps schema keywords
 * to metadata types, and the services provider supplies extra services to an evaluation. The first
 * two tests share the expected text for person.
 */
package org.mule.weave.v2.el

import java.io.FileOutputStream
import java.net.{URI, URLClassLoader}
import java.nio.file.Files
import java.util.jar.{JarEntry, JarOutputStream}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.metadata.api.annotation.{EnumAnnotation, LabelAnnotation, UniquesItemsAnnotation}
import org.mule.metadata.api.model._
import org.mule.metadata.json.api.JsonTypeLoader
import org.mule.runtime.api.el.BindingContext
import org.mule.weave.v2.el.metadata.loaders.{ClassLoaderResourceResolver, JsonSchemaModuleLoader}
import org.mule.weave.v2.el.module.service.BindingContextProviderService
import org.mule.weave.v2.module.json.JsonDataFormat
import org.mule.weave.v2.parser.ast.module.TypeDirective
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ParsingContext

import scala.collection.JavaConverters._

class JsonSchemaModuleTest {

  /**
   * Expected root type of the person schema; the recursive friend item appears by its name friend,
   * which is declared as a second type.
   */
  private val person = "{|name: String, born?: Date, kind?: String, nick?: String | Null, home?: {|street?: String, at?: DateTime|}, " +
    "friends?: Array<{name?: String, friends?: Array<friend>}>|}"

  @Test
  def schemaImportsAsModuleOfTypes(): Unit = {
    // The part before ! names the loader jsonschema and the rest names the module schemas::person.
    val name = NameIdentifier("jsonschema!schemas::person")
    val module = MuleServiceScriptingCache.muleSdkParserManager.parseModule(name, new ParsingContext(name)).get.getResult().astNode
    // Root comes first, then the one named type it refers to.
    assertEquals(List(TypeDirective("Root", person), TypeDirective("friend", "{name?: String, friends?: Array<friend>}")), module.directives)
    // A schema that isn't found gives no module rather than an error.
    assertTrue(MuleServiceScriptingCache.muleSdkParserManager.parseModule(NameIdentifier("jsonschema!schemas::none"), new ParsingContext(name)).isEmpty)
  }

  @Test
  def schemaInsideJarIsRead(): Unit = {
    val jar = Files.createTempFile("schemas", ".jar")
    val out = new JarOutputStream(new FileOutputStream(jar.toFile))
    // Copies the two schema files from the test class path into a temporary jar.
    Seq("schemas/person.json", "schemas/address.json").foreach(entry => {
      out.putNextEntry(new JarEntry(entry))
      out.write(Files.readAllBytes(java.nio.file.Paths.get(getClass.getClassLoader.getResource(entry).toURI)))
      out.closeEntry()
    })
    out.close()
    val loader = new JsonSchemaModuleLoader()
    // A null parent leaves only the bootstrap loader above it, so the schemas can come only from
    // the jar and not from the test class path.
    loader.resourceResolver = new ClassLoaderResourceResolver(new URLClassLoader(Array(jar.toUri.toURL), null))
    val name = NameIdentifier("schemas::person")
    // The module text is one type declaration per line, Root first.
    assertEquals(Some(s"type Root = $person\ntype friend = {name?: String, friends?: Array<friend>}"), loader.moduleContent(name, new ParsingContext(name)))
  }

  @Test
  def schemaKeywordsBecomeMetadata(): Unit = {
    val schema =
      """{"type": "object", "title": "Doc",
        | "patternProperties": {"^x-": {"type": "integer"}},
        | "additionalProperties": {"type": "boolean"},
        | "properties": {
        |   "level": {"type": "integer", "enum": [1, 2]},
        |   "when": {"type": "string", "format": "time"},
        |   "pair": {"type": "array", "items": [{"type": "string"}, {"type": "number"}]},
        |   "tags": {"type": "array", "items": {"type": "string"}, "uniqueItems": true},
        |   "both": {"allOf": [{"type": "object"}, {"type": "object", "properties": {"a": {"type": "null"}}}]},
        |   "one": {"allOf": [{"$ref": "#/definitions/leaf"}]}},
        | "definitions": {"leaf": {"type": "string"}}}""".stripMargin
    val loader = new JsonTypeLoader(schema, URI.create("file:/schemas/doc.json"))
    // ObjectType and the other kinds here are the metadata model classes from the wildcard import;
    // loading the empty path gives the root schema.
    val doc = loader.load("").get().asInstanceOf[ObjectType]
    assertEquals("Doc", doc.getAnnotation(classOf[LabelAnnotation]).get.getValue)
    // additionalProperties makes the object open, restricted to Boolean values.
    assertTrue(doc.isOpen && doc.getOpenRestriction.get.isInstanceOf[BooleanType])
    // The patternProperties entry is the one field keyed by a pattern rather than a name.
    val pattern = doc.getFields.asScala.find(!_.getKey.isName).get
    assertEquals("^x-", pattern.getKey.getPattern.pattern())
    val level = doc.getFieldByName("level").get.getValue
    assertTrue(level.isInstanceOf[NumberType])
    assertEquals(List(1, 2), level.getAnnotation(classOf[EnumAnnotation[AnyRef]]).get.getValues.toList)
    assertTrue(doc.getFieldByName("when").get.getValue.isInstanceOf[TimeType])
    // A list under items makes a tuple with one type per position.
    assertEquals(2, doc.getFieldByName("pair").get.getValue.asInstanceOf[TupleType].getTypes.size)
    assertTrue(doc.getFieldByName("tags").get.getValue.getAnnotation(classOf[UniquesItemsAnnotation]).isPresent)
    assertEquals(2, doc.getFieldByName("both").get.getValue.asInstanceOf[IntersectionType].getTypes.size)
    // allOf over a single $ref gives the referenced string type itself, not a one-member
    // intersection.
    assertTrue(doc.getFieldByName("one").get.getValue.isInstanceOf[StringType])
    assertTrue(loader.load("#/definitions/leaf").get().isInstanceOf[StringType])
    // A missing definition gives an empty Optional, while malformed JSON throws
    // IllegalArgumentException.
    assertFalse(loader.load("#/definitions/none").isPresent)
    assertThrows(classOf[IllegalArgumentException], () => new JsonTypeLoader("{\"type\": ", URI.create("file:/bad.json")).load(""))
  }

  @Test
  def servicesForAnEvaluation(): Unit = {
    val bindings = BindingContext.builder().build()
    val provider = new MuleAdditionalServicesProvider(bindings, bindings, new WeaveScriptingParser(), null, null, null)
    val service = provider.lookupCustomService(classOf[BindingContextProviderService])
    // A second lookup returns the same service instance.
    assertSame(service.get, provider.lookupCustomService(classOf[BindingContextProviderService]).get)
    assertTrue(provider.lookupCustomService(classOf[Object]).isEmpty)
    // The modules the data format service loads include the JSON data format.
    assertTrue(provider.dataFormatService.get.loadModules().exists(_.isInstanceOf[JsonDataFormat]))
  }
}
