// Stand-in for the host's metadata model: the common part of the union, intersection and tuple types, whose members
// are added after the instance exists (cycles).
package org.mule.metadata.api.model.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public abstract class BaseMembersMetadataType extends BaseMetadataType {

  private final List<MetadataType> types = new ArrayList<>();
  private final String kind;

  protected BaseMembersMetadataType(String kind, List<MetadataType> types, MetadataFormat format,
                                    Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.kind = kind;
    this.types.addAll(types);
  }

  public void addTypes(List<MetadataType> more) {
    types.addAll(more);
  }

  public List<MetadataType> getTypes() {
    return Collections.unmodifiableList(types);
  }

  @Override
  public String toString() {
    return kind;
  }
}
