/*
 * Holds a data-format extensions service and returns it unchanged. A shared singleton lazily
 * builds one module parser manager, plus a node loader on top of it, from a manager that resolves
 * modules through the class loader.
 */
package org.mule.weave.v2.el

import org.mule.weave.v2.interpreted.ModuleNodeLoader
import org.mule.weave.v2.module.DataFormatExtensionsLoaderService
import org.mule.weave.v2.parser.phase.ModuleLoader
import org.mule.weave.v2.parser.phase.ModuleLoaderManager
import org.mule.weave.v2.parser.phase.ModuleParserManager
import org.mule.weave.v2.sdk.ClassLoaderWeaveResourceResolver
import org.mule.weave.v2.sdk.SPIBasedModuleLoaderProvider

/**
 * The host's front end to the engine: hands out the data formats scripts may use.
 */
class WeaveScriptingParser(dataFormatLoaderService: DataFormatExtensionsLoaderService = DataFormatExtensionsLoaderService()) {

  def getDataFormatLoaderService: DataFormatExtensionsLoaderService = dataFormatLoaderService
}

object MuleServiceScriptingCache {

  /**
   * Built once, on first access, from the default manager with no additional loaders.
   */
  lazy val muleSdkParserManager = {
    ModuleParserManager(createDefaultModuleLoaderManager())
  }

  lazy val weaveSDKModuleLoader = {
    // First access here also forces muleSdkParserManager, so both wrap the same manager.
    ModuleNodeLoader(muleSdkParserManager)
  }

  def createDefaultModuleLoaderManager(additionalLoaders: ModuleLoader*): ModuleLoaderManager = {
    // The class-loader loader comes first in the sequence, ahead of any loaders passed in.
    ModuleLoaderManager(Seq(ModuleLoader(ClassLoaderWeaveResourceResolver.noContextClassloader)) ++ additionalLoaders, SPIBasedModuleLoaderProvider)
  }

}
