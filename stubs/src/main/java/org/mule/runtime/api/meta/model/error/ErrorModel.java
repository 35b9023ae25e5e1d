// Stand-in for the host extension model: an error type a component may raise, with its parent.
package org.mule.runtime.api.meta.model.error;

import java.util.Optional;

public interface ErrorModel {

  String getType();

  String getNamespace();

  Optional<ErrorModel> getParent();
}
