// Stand-in for the host's metadata model: the DateTime type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.DateTimeType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultDateTimeType extends BaseMetadataType implements DateTimeType {

  public DefaultDateTimeType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
