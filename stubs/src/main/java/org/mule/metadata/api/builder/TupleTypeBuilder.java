// Stand-in for the host's metadata builders: the tuple type builder.
package org.mule.metadata.api.builder;

import java.util.ArrayList;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.TupleType;
import org.mule.metadata.api.model.impl.DefaultTupleType;

public class TupleTypeBuilder extends AbstractBuilder<TupleType, TupleTypeBuilder> {

  public TupleTypeBuilder(MetadataFormat format) {
    super(format);
  }

  @Override
  protected TupleType create() {
    return new DefaultTupleType(new ArrayList<>(), format, annotations);
  }
}
