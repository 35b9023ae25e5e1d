// Stand-in for the host's metadata model: a tuple type over its member types.
package org.mule.metadata.api.model.impl;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.TupleType;

public class DefaultTupleType extends BaseMetadataType implements TupleType {

  private final List<MetadataType> types;

  public DefaultTupleType(List<MetadataType> types, MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.types = Collections.unmodifiableList(types);
  }

  @Override
  public List<MetadataType> getTypes() {
    return types;
  }
}
