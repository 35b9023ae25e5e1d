// Stand-in for the host extension API: one error type and its parent.
package org.mule.runtime.extension.api.loader.parser;

import java.util.Optional;

public interface ErrorModelParser {

  String getType();

  String getNamespace();

  boolean isSuppressed();

  Optional<ErrorModelParser> getParent();
}
