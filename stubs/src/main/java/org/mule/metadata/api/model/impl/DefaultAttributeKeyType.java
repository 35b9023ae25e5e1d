// Stand-in for the host's metadata model: the key of an attribute.
package org.mule.metadata.api.model.impl;

import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.AttributeKeyType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultAttributeKeyType extends BaseMetadataType implements AttributeKeyType {

  private final QName name;
  private final Pattern pattern;

  public DefaultAttributeKeyType(QName name, Pattern pattern, MetadataFormat format, Set<TypeAnnotation> annotations) {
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
