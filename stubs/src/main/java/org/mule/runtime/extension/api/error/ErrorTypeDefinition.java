// Stand-in for the host extension API: an error type an extension declares, with its parent.
package org.mule.runtime.extension.api.error;

import java.util.Optional;

public interface ErrorTypeDefinition<E extends Enum<E>> {

  default String getType() {
    return toString();
  }

  Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent();
}
