// Stand-in for the host's metadata model: the Boolean type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultBooleanType extends BaseMetadataType implements BooleanType {

  public DefaultBooleanType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
