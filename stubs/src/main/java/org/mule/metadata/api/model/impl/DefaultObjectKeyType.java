// Stand-in for the host's metadata model: the key of an object field.
package org.mule.metadata.api.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.AttributeFieldType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectKeyType;

public class DefaultObjectKeyType extends BaseMetadataType implements ObjectKeyType {

  private final QName name;
  private final Pattern pattern;
  private final List<AttributeFieldType> attributes = new ArrayList<>();

  public DefaultObjectKeyType(QName name, MetadataFormat format, Set<TypeAnnotation> annotations) {
    this(name, null, Collections.emptyList(), format, annotations);
  }

  public DefaultObjectKeyType(QName name, Pattern pattern, Collection<AttributeFieldType> attributes, MetadataFormat format,
                              Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.name = name;
    this.pattern = pattern;
    this.attributes.addAll(attributes);
  }

  @Override
  public Pattern getPattern() {
    return pattern;
  }

  @Override
  public Collection<AttributeFieldType> getAttributes() {
    return Collections.unmodifiableList(attributes);
  }

  @Override
  public QName getName() {
    return name;
  }
}
