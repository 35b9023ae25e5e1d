// Stand-in for the host's metadata model: the Null type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.NullType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultNullType extends BaseMetadataType implements NullType {

  public DefaultNullType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
