// Stand-in for the host extension API: resolves the values offered for a parameter.
package org.mule.runtime.extension.api.values;

import java.util.Set;

import org.mule.runtime.api.value.Value;

public interface ValueProvider {

  Set<Value> resolve() throws ValueResolvingException;

  default String getId() {
    return getClass().getName();
  }
}
