// Stand-in for the host's metadata model: a field of an object type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectKeyType;

public class DefaultObjectFieldType extends BaseMetadataType implements ObjectFieldType {

  private final ObjectKeyType key;
  private final MetadataType value;
  private final boolean required;
  private final boolean repeated;

  public DefaultObjectFieldType(ObjectKeyType key, MetadataType value, boolean required, boolean repeated,
                                MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.key = key;
    this.value = value;
    this.required = required;
    this.repeated = repeated;
  }

  @Override
  public ObjectKeyType getKey() {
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

  @Override
  public boolean isRepeated() {
    return repeated;
  }
}
