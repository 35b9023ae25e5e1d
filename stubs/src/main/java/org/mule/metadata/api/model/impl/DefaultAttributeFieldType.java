// Stand-in for the host's metadata model: an attribute of an object key.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.AttributeFieldType;
import org.mule.metadata.api.model.AttributeKeyType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultAttributeFieldType extends BaseMetadataType implements AttributeFieldType {

  private final AttributeKeyType key;
  private final MetadataType value;
  private final boolean required;

  public DefaultAttributeFieldType(AttributeKeyType key, MetadataType value, boolean required, MetadataFormat format,
                                   Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.key = key;
    this.value = value;
    this.required = required;
  }

  @Override
  public AttributeKeyType getKey() {
    return key;
  }

  @Override
  public MetadataType getValue() {
    return value;
  }

  @Override
  public boolean isRequired() {
    return required;
  }
}
