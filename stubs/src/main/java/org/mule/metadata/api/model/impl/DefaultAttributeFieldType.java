// Stand-in for the host's metadata model: an attribute of an object key; its key is a name or a pattern.
package org.mule.metadata.api.model.impl;

import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.AttributeFieldType;
import org.mule.metadata.api.model.AttributeKeyType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultAttributeFieldType extends BaseMetadataType implements AttributeFieldType {

  private final AttributeKeyType key;
  private final MetadataType value;
  private final boolean required;

  public DefaultAttributeFieldType(QName name, Pattern pattern, MetadataType value, boolean required, MetadataFormat format,
                                   Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.key = new Key(name, pattern, format, annotations);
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

  private static final class Key extends BaseMetadataType implements AttributeKeyType {

    private final QName name;
    private final Pattern pattern;

    private Key(QName name, Pattern pattern, MetadataFormat format, Set<TypeAnnotation> annotations) {
      super(format, annotations);
      this.name = name;
      this.pattern = pattern;
    }

    @Override
    public QName getName() {
      return name;
    }

    @Override
    public Pattern getPattern() {
      return pattern;
    }
  }
}
