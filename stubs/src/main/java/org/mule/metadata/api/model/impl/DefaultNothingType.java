// Stand-in for the host's metadata model: the Nothing type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.NothingType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultNothingType extends BaseMetadataType implements NothingType {

  public DefaultNothingType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
