// Stand-in for the host's metadata model: a named type parameter.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.TypeParameterType;

public class DefaultTypeParameterType extends BaseMetadataType implements TypeParameterType {

  private final String name;

  public DefaultTypeParameterType(String name, MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }
}
