// Stand-in for the host's metadata model: an array type; the item type is set after the instance exists (cycles).
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultArrayType extends BaseMetadataType implements ArrayType {

  private MetadataType type;

  public DefaultArrayType(MetadataType type, MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.type = type;
  }

  public void setType(MetadataType type) {
    this.type = type;
  }

  @Override
  public MetadataType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "Array";
  }
}
