// Stand-in for the host's metadata builders: the union type builder; members are built after the union exists.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.api.model.impl.DefaultUnionType;

public class UnionTypeBuilder extends AbstractBuilder<UnionType, UnionTypeBuilder> {

  private final List<TypeBuilder<? extends MetadataType>> members = new ArrayList<>();

  public UnionTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public UnionTypeBuilder of(TypeBuilder<? extends MetadataType> member) {
    members.add(member);
    return this;
  }

  public UnionTypeBuilder of(MetadataType member) {
    return of(() -> member);
  }

  @Override
  protected UnionType create() {
    return new DefaultUnionType(new ArrayList<>(), format, annotations);
  }

  @Override
  protected void complete(UnionType type) {
    ((DefaultUnionType) type).addTypes(members.stream().map(TypeBuilder::build).collect(Collectors.toList()));
  }
}
