// Stand-in for the host's metadata builders: the intersection type builder; members are built after the intersection exists.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.metadata.api.model.IntersectionType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultIntersectionType;

public class IntersectionTypeBuilder extends AbstractBuilder<IntersectionType, IntersectionTypeBuilder> {

  private final List<TypeBuilder<? extends MetadataType>> members = new ArrayList<>();

  public IntersectionTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public IntersectionTypeBuilder of(TypeBuilder<? extends MetadataType> member) {
    members.add(member);
    return this;
  }

  @Override
  protected IntersectionType create() {
    return new DefaultIntersectionType(new ArrayList<>(), format, annotations);
  }

  @Override
  protected void complete(IntersectionType type) {
    ((DefaultIntersectionType) type).addTypes(members.stream().map(TypeBuilder::build).collect(Collectors.toList()));
  }
}
