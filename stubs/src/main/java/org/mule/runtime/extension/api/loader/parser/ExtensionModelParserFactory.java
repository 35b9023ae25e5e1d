// Stand-in for the host extension API: creates the root parser of an extension.
package org.mule.runtime.extension.api.loader.parser;

import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;

public interface ExtensionModelParserFactory {

  ExtensionModelParser createParser(ExtensionLoadingContext context);
}
