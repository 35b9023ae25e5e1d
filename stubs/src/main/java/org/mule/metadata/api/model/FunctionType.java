// Stand-in for the host's metadata model: a function: its parameters and optional return type.
package org.mule.metadata.api.model;

import java.util.List;
import java.util.Optional;

public interface FunctionType extends MetadataType {

  List<FunctionParameter> getParameters();

  Optional<MetadataType> getReturnType();
}
