// Stand-in for the host's metadata model: a tuple type; members are added after the instance exists (cycles).
package org.mule.metadata.api.model.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.TupleType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultTupleType extends BaseMetadataType implements TupleType {

  private final List<MetadataType> types = new ArrayList<>();

  public DefaultTupleType(List<MetadataType> types, MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.types.addAll(types);
  }

  public void addTypes(List<MetadataType> more) {
    types.addAll(more);
  }

  @Override
  public List<MetadataType> getTypes() {
    return Collections.unmodifiableList(types);
  }

  @Override
  public String toString() {
    return "Tuple";
  }
}
