// Stand-in for the host extension model: a stereotype of a component.
package org.mule.runtime.api.meta.model.stereotype;

public interface StereotypeModel {

  String getType();

  String getNamespace();
}
