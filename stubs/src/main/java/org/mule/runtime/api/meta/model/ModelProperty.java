// Stand-in for the host extension model: extra information attached to a model.
package org.mule.runtime.api.meta.model;

public interface ModelProperty {

  default String getName() {
    return getClass().getSimpleName();
  }
}
