// Stand-in for the host's metadata model: the Any type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultAnyType extends BaseMetadataType implements AnyType {

  public DefaultAnyType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
