// Stand-in for the host's metadata model: the key of an object field.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import javax.xml.namespace.QName;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectKeyType;

public class DefaultObjectKeyType extends BaseMetadataType implements ObjectKeyType {

  private final QName name;

  public DefaultObjectKeyType(QName name, MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
    this.name = name;
  }

  @Override
  public QName getName() {
    return name;
  }
}
