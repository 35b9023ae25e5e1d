// Stand-in for the host's metadata builders: the builder of one object field. key(String) names the field and returns
// this builder; key(QName) and key(Pattern) return the key's builder, which takes attributes.
package org.mule.metadata.api.builder;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.impl.DefaultObjectFieldType;

public class ObjectFieldTypeBuilder extends AbstractBuilder<ObjectFieldType, ObjectFieldTypeBuilder> {

  private final ObjectKeyTypeBuilder key;
  private TypeBuilder<? extends MetadataType> value;
  private boolean required;
  private boolean repeated;

  public ObjectFieldTypeBuilder(MetadataFormat format) {
    super(format);
    this.key = new ObjectKeyTypeBuilder(format);
  }

  public ObjectFieldTypeBuilder key(String name) {
    key.name(new QName(name));
    return this;
  }

  public ObjectKeyTypeBuilder key(QName name) {
    return key.name(name);
  }

  public ObjectKeyTypeBuilder key(Pattern pattern) {
    return key.pattern(pattern);
  }

  public ObjectFieldTypeBuilder value(MetadataType value) {
    this.value = () -> value;
    return this;
  }

  public ObjectFieldTypeBuilder value(TypeBuilder<? extends MetadataType> value) {
    this.value = value;
    return this;
  }

  public BaseTypeBuilder value() {
    BaseTypeBuilder builder = BaseTypeBuilder.create(format);
    this.value = builder;
    return builder;
  }

  public ObjectFieldTypeBuilder required(boolean required) {
    this.required = required;
    return this;
  }

  public ObjectFieldTypeBuilder repeated(boolean repeated) {
    this.repeated = repeated;
    return this;
  }

  @Override
  protected ObjectFieldType create() {
    if (value == null) {
      throw new IllegalStateException("A field needs a value");
    }
    return new DefaultObjectFieldType(key.build(), value.build(), required, repeated, format, annotations);
  }
}
