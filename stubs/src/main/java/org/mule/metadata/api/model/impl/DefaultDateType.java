// Stand-in for the host's metadata model: the Date type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.DateType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultDateType extends BaseMetadataType implements DateType {

  public DefaultDateType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
