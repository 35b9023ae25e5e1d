// Stand-in for the host's metadata model: the Number type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultNumberType extends BaseMetadataType implements NumberType {

  public DefaultNumberType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
