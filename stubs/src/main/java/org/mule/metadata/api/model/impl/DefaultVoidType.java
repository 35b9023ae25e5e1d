// Stand-in for the host's metadata model: the Void type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.VoidType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultVoidType extends BaseMetadataType implements VoidType {

  public DefaultVoidType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
