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
import org.mule.metadata.api.model.DateType;
import org.mule.metadata.api.model.LocalDateTimeType;
import org.mule.metadata.api.model.LocalTimeType;
import org.mule.metadata.api.model.NothingType;
import org.mule.metadata.api.model.NullType;
import org.mule.metadata.api.model.PeriodType;
import org.mule.metadata.api.model.RegexType;
import org.mule.metadata.api.model.TimeType;
import org.mule.metadata.api.model.TimeZoneType;
import org.mule.metadata.api.model.TypeParameterType;
import org.mule.metadata.api.model.impl.DefaultDateType;
import org.mule.metadata.api.model.impl.DefaultLocalDateTimeType;
import org.mule.metadata.api.model.impl.DefaultLocalTimeType;
import org.mule.metadata.api.model.impl.DefaultNothingType;
import org.mule.metadata.api.model.impl.DefaultNullType;
import org.mule.metadata.api.model.impl.DefaultPeriodType;
import org.mule.metadata.api.model.impl.DefaultRegexType;
import org.mule.metadata.api.model.impl.DefaultTimeType;
import org.mule.metadata.api.model.impl.DefaultTimeZoneType;
import org.mule.metadata.api.model.impl.DefaultTypeParameterType;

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

  /**
   * In the host's metadata API, numberType() and booleanType() return dedicated builders
   * (NumberTypeBuilder, BooleanTypeBuilder), but this stub returns a generic SimpleTypeBuilder
   * made from the type's constructor.
   */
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

  public SimpleTypeBuilder<DateType> dateType() {
    return choose(new SimpleTypeBuilder<DateType>(format, DefaultDateType::new));
  }

  public SimpleTypeBuilder<LocalDateTimeType> localDateTimeType() {
    return choose(new SimpleTypeBuilder<LocalDateTimeType>(format, DefaultLocalDateTimeType::new));
  }

  public SimpleTypeBuilder<LocalTimeType> localTimeType() {
    return choose(new SimpleTypeBuilder<LocalTimeType>(format, DefaultLocalTimeType::new));
  }

  public SimpleTypeBuilder<NothingType> nothingType() {
    return choose(new SimpleTypeBuilder<NothingType>(format, DefaultNothingType::new));
  }

  public SimpleTypeBuilder<NullType> nullType() {
    return choose(new SimpleTypeBuilder<NullType>(format, DefaultNullType::new));
  }

  public SimpleTypeBuilder<PeriodType> periodType() {
    return choose(new SimpleTypeBuilder<PeriodType>(format, DefaultPeriodType::new));
  }

  public SimpleTypeBuilder<RegexType> regexType() {
    return choose(new SimpleTypeBuilder<RegexType>(format, DefaultRegexType::new));
  }

  public SimpleTypeBuilder<TimeType> timeType() {
    return choose(new SimpleTypeBuilder<TimeType>(format, DefaultTimeType::new));
  }

  public SimpleTypeBuilder<TimeZoneType> timeZoneType() {
    return choose(new SimpleTypeBuilder<TimeZoneType>(format, DefaultTimeZoneType::new));
  }

  public SimpleTypeBuilder<TypeParameterType> typeParameter(String name) {
    return choose(new SimpleTypeBuilder<TypeParameterType>(format, (f, a) -> new DefaultTypeParameterType(name, f, a)));
  }

  public FunctionTypeBuilder functionType() {
    return choose(new FunctionTypeBuilder(format));
  }

  public TupleTypeBuilder tupleType() {
    return choose(new TupleTypeBuilder(format));
  }

  public IntersectionTypeBuilder intersectionType() {
    return choose(new IntersectionTypeBuilder(format));
  }

  @Override
  public MetadataType build() {
    if (chosen == null) {
      throw new IllegalStateException("No type kind was chosen on this builder");
    }
    return chosen.build();
  }
}
