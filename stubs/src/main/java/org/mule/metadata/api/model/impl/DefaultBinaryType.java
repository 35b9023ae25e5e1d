// Stand-in for the host's metadata model: the Binary type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.BinaryType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultBinaryType extends BaseMetadataType implements BinaryType {

  public DefaultBinaryType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
