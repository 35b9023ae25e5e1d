// Stand-in for the host's metadata model: the Time type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.TimeType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultTimeType extends BaseMetadataType implements TimeType {

  public DefaultTimeType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
