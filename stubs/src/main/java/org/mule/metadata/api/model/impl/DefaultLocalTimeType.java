// Stand-in for the host's metadata model: the LocalTime type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.LocalTimeType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultLocalTimeType extends BaseMetadataType implements LocalTimeType {

  public DefaultLocalTimeType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
