package org.mule.weave.v2.el

import org.mule.weave.v2.interpreted.ModuleNodeLoader
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.parser.ast.structure.DocumentNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ModuleLoaderManager
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.runtime.CompilationResult
import org.mule.weave.v2.runtime.WeaveCompiler
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.ParsingContextFactory
import org.mule.weave.v2.sdk.SPIBasedModuleLoaderProvider
import org.mule.weave.v2.sdk.WeaveResource

/**
 * The host's front end to the engine: compiles scripts (a failed compilation throws a WeaveParsingException that
 * carries its messages) and hands out the data formats scripts may use.
 */
class WeaveScriptingParser(dataFormatLoaderService: DataFormatExtensionsLoaderService = DataFormatExtensionsLoaderService()) {

  def getDataFormatLoaderService: DataFormatExtensionsLoaderService = dataFormatLoaderService

  def parse(script: String, name: String): CompilationResult[DocumentNode] = {
    val result = WeaveCompiler.compile(WeaveResource.anonymous(script), ParsingContextFactory.createParsingContext(NameIdentifier(name)))
    if (result.hasErrors) {
      throw new WeaveParsingException(result)
    }
    result.getResult()
  }
}

object MuleServiceScriptingCache {

  lazy val muleSdkParserManager = {
    ModuleParserManager(createDefaultModuleLoaderManager())
  }

  /**
   * Lazy, so first access also builds muleSdkParserManager.
   */
  lazy val weaveSDKModuleLoader = {
    ModuleNodeLoader(muleSdkParserManager)
  }

  def createDefaultModuleLoaderManager(additionalLoaders: ModuleLoader*): ModuleLoaderManager = {
    // The class-loader resolver always comes first in the sequence, ahead of any additional
    // loaders, which keep their given order.
    ModuleLoaderManager(Seq(ModuleLoader(ClassLoaderWeaveResourceResolver.noContextClassloader)) ++ additionalLoaders, SPIBasedModuleLoaderProvider)
  }

}
