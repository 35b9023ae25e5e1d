// Stand-in for the host extension API: a parser part the host reads (ScopeChainInputTypeResolverModelParser); nothing here uses its members.
package org.mule.runtime.extension.api.loader.parser.metadata;

public interface ScopeChainInputTypeResolverModelParser {
}
