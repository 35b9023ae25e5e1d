// Stand-in for the host extension API: the input type resolver of one parameter.
package org.mule.runtime.extension.api.loader.parser.metadata;

import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public interface InputResolverModelParser {

  String getParameterName();

  InputTypeResolver getInputResolver();
}
