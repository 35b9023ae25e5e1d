// Stand-in for the host's metadata model: the LocalDateTime type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.LocalDateTimeType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultLocalDateTimeType extends BaseMetadataType implements LocalDateTimeType {

  public DefaultLocalDateTimeType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
