// Stand-in for the host extension model: the output (or attributes) type of a component.
package org.mule.runtime.api.meta.model;

import org.mule.metadata.api.model.MetadataType;

public interface OutputModel {

  MetadataType getType();

  boolean hasDynamicType();
}
