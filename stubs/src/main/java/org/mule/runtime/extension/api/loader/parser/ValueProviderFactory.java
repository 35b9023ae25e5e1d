// Stand-in for the host extension API: creates a value provider for a context.
package org.mule.runtime.extension.api.loader.parser;

import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public interface ValueProviderFactory {

  ValueProvider create(ValueProviderFactoryContext context) throws ValueResolvingException;
}
