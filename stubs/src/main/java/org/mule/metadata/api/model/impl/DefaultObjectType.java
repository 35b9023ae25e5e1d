// Stand-in for the host's metadata model: an object type. The field list is filled after the instance exists, so
// a field may refer back to its own object (cycles).
package org.mule.metadata.api.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;

public class DefaultObjectType extends BaseMetadataType implements ObjectType {

  private final List<ObjectFieldType> fields = new ArrayList<>();
  private final boolean open;
  private MetadataType openRestriction;
  private final boolean ordered;

  public DefaultObjectType(Collection<ObjectFieldType> fields, boolean ordered, boolean open, MetadataFormat format,
                           Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.fields.addAll(fields);
    this.open = open;
    this.ordered = ordered;
  }

  /** Used by the builder to add fields once the instance exists. */
  public void addFields(Collection<ObjectFieldType> more) {
    fields.addAll(more);
  }

  @Override
  public Collection<ObjectFieldType> getFields() {
    return Collections.unmodifiableList(fields);
  }

  /** Used by the builder once the instance exists: the type of the fields beyond the declared ones. */
  public void setOpenRestriction(MetadataType openRestriction) {
    this.openRestriction = openRestriction;
  }

  @Override
  public Optional<MetadataType> getOpenRestriction() {
    return Optional.ofNullable(openRestriction);
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public boolean isOrdered() {
    return ordered;
  }

  @Override
  public String toString() {
    // Field names only, so a type that holds itself prints without recursion.
    return "Object{" + fields.stream().map(f -> (f.getKey().isName() ? f.getKey().getName().getLocalPart() : "/" + f.getKey().getPattern() + "/") + (f.isRequired() ? "" : "?"))
        .collect(Collectors.joining(", ")) + "}";
  }
}
