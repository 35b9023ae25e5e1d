// Stand-in for the host's metadata model: a function type: its parameters and return type.
package org.mule.metadata.api.model;

import java.util.List;
import java.util.Optional;

public interface FunctionType extends MetadataType {

  Optional<MetadataType> getReturnType();

  List<FunctionParameter> getParameters();
}
