// Stand-in for the host's metadata builders: the tuple type builder; members are built after the tuple exists.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.metadata.api.model.TupleType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultTupleType;

public class TupleTypeBuilder extends AbstractBuilder<TupleType, TupleTypeBuilder> {

  private final List<TypeBuilder<? extends MetadataType>> members = new ArrayList<>();

  public TupleTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public TupleTypeBuilder of(TypeBuilder<? extends MetadataType> member) {
    members.add(member);
    return this;
  }

  @Override
  protected TupleType create() {
    return new DefaultTupleType(new ArrayList<>(), format, annotations);
  }

  @Override
  protected void complete(TupleType type) {
    ((DefaultTupleType) type).addTypes(members.stream().map(TypeBuilder::build).collect(Collectors.toList()));
  }
}
