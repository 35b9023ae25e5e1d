// Stand-in for the host's metadata model: a function type; parameters and return type are set after the instance exists.
package org.mule.metadata.api.model.impl;

import java.util.ArrayList;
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

  private final List<FunctionParameter> parameters = new ArrayList<>();
  private MetadataType returnType;

  public DefaultFunctionType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }

  public void complete(List<FunctionParameter> parameters, MetadataType returnType) {
    this.parameters.addAll(parameters);
    this.returnType = returnType;
  }

  @Override
  public List<FunctionParameter> getParameters() {
    return Collections.unmodifiableList(parameters);
  }

  @Override
  public Optional<MetadataType> getReturnType() {
    return Optional.ofNullable(returnType);
  }
}
