// Stand-in for the host's metadata builders: the builder of one object field.
package org.mule.metadata.api.builder;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.impl.DefaultObjectFieldType;
import org.mule.metadata.api.model.impl.DefaultObjectKeyType;

public class ObjectFieldTypeBuilder extends AbstractBuilder<ObjectFieldType, ObjectFieldTypeBuilder> {

  private QName key;
  private TypeBuilder<? extends MetadataType> value;
  private boolean required;
  private boolean repeated;

  public ObjectFieldTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public ObjectFieldTypeBuilder key(String key) {
    return key(new QName(key));
  }

  public ObjectFieldTypeBuilder key(QName key) {
    this.key = key;
    return this;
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
    if (key == null || value == null) {
      throw new IllegalStateException("A field needs a key and a value");
    }
    return new DefaultObjectFieldType(new DefaultObjectKeyType(key, format, annotations), value.build(), required, repeated,
                                      format, annotations);
  }
}
