/*
 * Plugs the interpreted-connectivity format into the SDK's parser-based loading. The base loader
 * asks this class for a parser factory that builds the extension's parsers, and before declaration
 * it hands the loading context an empty validator list. The loader id comes from the constants
 * shared with the parsers.
 */
package org.mule.runtime.extension.ic.internal.loader;

import java.util.List;

import org.mule.runtime.extension.api.loader.AbstractParserBasedExtensionModelLoader;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.parser.ExtensionModelParserFactory;
import org.mule.runtime.extension.ic.internal.parser.ConnectivityExtensionModelParserFactory;

public class ConnectivityExtensionModelLoader extends AbstractParserBasedExtensionModelLoader {

  @Override
  protected ExtensionModelParserFactory getExtensionModelParserFactory(ExtensionLoadingContext context) {
    // Factory that creates the parsers for the extension definition.
    return new ConnectivityExtensionModelParserFactory();
  }

  @Override
  public String getId() {
    // Reads the same constant used elsewhere in the module, so the id stays in one place.
    return ExtensionConstants.CONNECTIVITY_EXTENSION_MODEL_ID;
  }

  @Override
  protected void configureContextBeforeDeclaration(ExtensionLoadingContext context) {
    // No custom validators are registered.
    context.addCustomValidators(List.of());
  }


}
