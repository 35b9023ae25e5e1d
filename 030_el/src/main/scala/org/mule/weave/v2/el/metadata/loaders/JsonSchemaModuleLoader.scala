/*
 * Turns a JSON schema found for a module name into DataWeave module source and parses it.
 * loadModule calls moduleContent, which resolves the name to a ".json" resource, converts the
 * schema's root type to a weave type and emits it as catalog text. loadModule then parses that
 * text as a module at the name's weave file path. An unresolved name or a missing root type yields
 * None.
 */
package org.mule.weave.v2.el.metadata.loaders

import org.mule.metadata.json.api.JsonTypeLoader
import org.mule.weave.v2.WeaveTypesConverter
import org.mule.weave.v2.parser.ModuleParser
import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{ModuleLoader, ParsingContext, ParsingResult, PhaseResult}
import org.mule.weave.v2.sdk.{NameIdentifierHelper, WeaveResource}
import org.mule.weave.v2.utils.WeaveTypeEmitter

import java.net.URI
import scala.io.{Codec, Source}

class JsonSchemaModuleLoader extends ModuleLoader {

  /**
   * Mutable so the lookup can be replaced after construction; each moduleContent call uses
   * whatever resolver is set at that moment.
   */
  var resourceResolver: ResourceResolver = new ClassLoaderResourceResolver()

  override def loadModule(nameIdentifier: NameIdentifier, parsingContext: ParsingContext): Option[PhaseResult[ParsingResult[ModuleNode]]] = {
    val moduleResourceContent = this.moduleContent(nameIdentifier, parsingContext)
    moduleResourceContent.map {
      moduleContent =>
        val resource = WeaveResource(NameIdentifierHelper.toWeaveFilePath(nameIdentifier), moduleContent)
        ModuleParser.parse(ModuleParser.parsingPhase, resource, parsingContext)
    }
  }

  override def moduleContent(nameIdentifier: NameIdentifier, parsingContext: ParsingContext): Option[String] = {
    this.resourceResolver.resolve(nameIdentifier, ".json").flatMap {
      uri: URI =>

        // Always decoded as UTF-8; read through the URL, so a schema inside a jar is read too.
        val source = Source.fromInputStream(uri.toURL.openStream())(Codec.UTF8)
        // The finally closes the stream even when reading fails, while the read error still
        // reaches the caller.
        val jsonSchemaContent = try source.mkString finally source.close()
        val loader = new JsonTypeLoader(jsonSchemaContent, uri)
        val rootType = loader.load("")

        // The JSON schema's root type is rendered as a weave type catalog
        if (rootType.isPresent) {
          val metadataType = rootType.get()
          val weaveType = WeaveTypesConverter.toWeaveType(metadataType)

          Some(WeaveTypeEmitter.toCatalogString(weaveType))
        } else {
          // Without a root type nothing is emitted, so loadModule also returns None instead of
          // parsing empty text.
          None
        }
    }
  }

  override def name(): Option[String] = Some("jsonschema")

}
