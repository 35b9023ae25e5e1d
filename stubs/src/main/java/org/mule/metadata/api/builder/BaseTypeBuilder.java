// Stand-in for the host's metadata builders: the entry builder. Choosing a kind (objectType(), stringType(), ...)
// returns that kind's builder; build() here builds whatever was chosen, so this builder can be handed
// out before its kind is filled in (references to a type still being read).
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.BinaryType;
import org.mule.metadata.api.model.BooleanType;
import org.mule.metadata.api.model.DateTimeType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.VoidType;
import org.mule.metadata.api.model.impl.DefaultAnyType;
import org.mule.metadata.api.model.impl.DefaultBinaryType;
import org.mule.metadata.api.model.impl.DefaultBooleanType;
import org.mule.metadata.api.model.impl.DefaultDateTimeType;
import org.mule.metadata.api.model.impl.DefaultNumberType;
import org.mule.metadata.api.model.impl.DefaultVoidType;

public class BaseTypeBuilder implements TypeBuilder<MetadataType> {

  private final MetadataFormat format;
  private TypeBuilder<? extends MetadataType> chosen;

  public BaseTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public static BaseTypeBuilder create(MetadataFormat format) {
    return new BaseTypeBuilder(format);
  }

  private <B extends TypeBuilder<? extends MetadataType>> B choose(B builder) {
    this.chosen = builder;
    return builder;
  }

  public ObjectTypeBuilder objectType() {
    return choose(new ObjectTypeBuilder(format));
  }

  public ArrayTypeBuilder arrayType() {
    return choose(new ArrayTypeBuilder(format));
  }

  public UnionTypeBuilder unionType() {
    return choose(new UnionTypeBuilder(format));
  }

  public StringTypeBuilder stringType() {
    return choose(new StringTypeBuilder(format));
  }

  public SimpleTypeBuilder<NumberType> numberType() {
    return choose(new SimpleTypeBuilder<NumberType>(format, DefaultNumberType::new));
  }

  public SimpleTypeBuilder<BooleanType> booleanType() {
    return choose(new SimpleTypeBuilder<BooleanType>(format, DefaultBooleanType::new));
  }

  public SimpleTypeBuilder<VoidType> voidType() {
    return choose(new SimpleTypeBuilder<VoidType>(format, DefaultVoidType::new));
  }

  public SimpleTypeBuilder<AnyType> anyType() {
    return choose(new SimpleTypeBuilder<AnyType>(format, DefaultAnyType::new));
  }

  public SimpleTypeBuilder<BinaryType> binaryType() {
    return choose(new SimpleTypeBuilder<BinaryType>(format, DefaultBinaryType::new));
  }

  public SimpleTypeBuilder<DateTimeType> dateTimeType() {
    return choose(new SimpleTypeBuilder<DateTimeType>(format, DefaultDateTimeType::new));
  }

  @Override
  public MetadataType build() {
    if (chosen == null) {
      throw new IllegalStateException("No type kind was chosen on this builder");
    }
    return chosen.build();
  }
}
