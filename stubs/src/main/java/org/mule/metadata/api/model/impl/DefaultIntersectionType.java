// Stand-in for the host's metadata model: an intersection type; members are added after the instance exists (cycles).
package org.mule.metadata.api.model.impl;

import java.util.List;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.IntersectionType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class DefaultIntersectionType extends BaseMembersMetadataType implements IntersectionType {

  public DefaultIntersectionType(List<MetadataType> types, MetadataFormat format, Set<TypeAnnotation> annotations) {
    super("Intersection", types, format, annotations);
  }
}
