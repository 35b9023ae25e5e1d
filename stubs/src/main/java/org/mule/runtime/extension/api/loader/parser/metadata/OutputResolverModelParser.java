// Stand-in for the host extension API: the output type resolver of a component.
package org.mule.runtime.extension.api.loader.parser.metadata;

import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public interface OutputResolverModelParser {

  boolean hasOutputResolver();

  OutputTypeResolver getOutputResolver();
}
