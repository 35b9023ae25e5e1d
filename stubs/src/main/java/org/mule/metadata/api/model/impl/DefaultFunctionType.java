// Stand-in for the host's metadata model: a function type.
package org.mule.metadata.api.model.impl;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.FunctionParameter;
import org.mule.metadata.api.model.FunctionType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultFunctionType extends BaseMetadataType implements FunctionType {

  private final List<FunctionParameter> parameters;
  private final MetadataType returnType;

  public DefaultFunctionType(List<FunctionParameter> parameters, MetadataType returnType, MetadataFormat format,
                             Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.parameters = parameters;
    this.returnType = returnType;
  }

  @Override
  public Optional<MetadataType> getReturnType() {
    return Optional.ofNullable(returnType);
  }

  @Override
  public List<FunctionParameter> getParameters() {
    return Collections.unmodifiableList(parameters);
  }
}
