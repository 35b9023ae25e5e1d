// Stand-in for the host's metadata model: the Period type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.PeriodType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultPeriodType extends BaseMetadataType implements PeriodType {

  public DefaultPeriodType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
