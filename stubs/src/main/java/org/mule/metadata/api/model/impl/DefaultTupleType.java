// Stand-in for the host's metadata model: a tuple type; members are added after the instance exists (cycles).
package org.mule.metadata.api.model.impl;

import java.util.List;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.TupleType;

public class DefaultTupleType extends BaseMembersMetadataType implements TupleType {

  public DefaultTupleType(List<MetadataType> types, MetadataFormat format, Set<TypeAnnotation> annotations) {
    super("Tuple", types, format, annotations);
  }
}
