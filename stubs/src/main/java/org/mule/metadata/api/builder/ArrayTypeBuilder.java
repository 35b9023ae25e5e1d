// Stand-in for the host's metadata builders: the array type builder; the item type is built after the array exists.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultArrayType;

public class ArrayTypeBuilder extends AbstractBuilder<ArrayType, ArrayTypeBuilder> {

  private TypeBuilder<? extends MetadataType> of;

  public ArrayTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public ArrayTypeBuilder of(TypeBuilder<? extends MetadataType> of) {
    this.of = of;
    return this;
  }

  public ArrayTypeBuilder of(MetadataType of) {
    return of(() -> of);
  }

  public BaseTypeBuilder of() {
    BaseTypeBuilder builder = BaseTypeBuilder.create(format);
    this.of = builder;
    return builder;
  }

  @Override
  protected ArrayType create() {
    return new DefaultArrayType(null, format, annotations);
  }

  @Override
  protected void complete(ArrayType type) {
    if (of == null) {
      throw new IllegalStateException("An array needs an item type");
    }
    ((DefaultArrayType) type).setType(of.build());
  }
}
