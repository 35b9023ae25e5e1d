// Stand-in for the host's metadata model: the TimeZone type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.TimeZoneType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultTimeZoneType extends BaseMetadataType implements TimeZoneType {

  public DefaultTimeZoneType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
