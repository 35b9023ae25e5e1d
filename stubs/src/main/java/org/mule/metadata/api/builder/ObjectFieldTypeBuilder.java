// Stand-in for the host's metadata builders: the builder of one object field.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.impl.DefaultObjectFieldType;
import org.mule.metadata.api.model.impl.DefaultObjectKeyType;

public class ObjectFieldTypeBuilder extends AbstractBuilder<ObjectFieldType, ObjectFieldTypeBuilder> {

  private QName key;
  private Pattern pattern;
  private final List<AttributeFieldTypeBuilder> attributes = new ArrayList<>();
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

  /** A key with no name: the names of the field match the pattern. */
  public ObjectFieldTypeBuilder key(Pattern pattern) {
    this.pattern = pattern;
    return this;
  }

  /** Adds an attribute to the key. */
  public AttributeFieldTypeBuilder addAttribute() {
    AttributeFieldTypeBuilder attribute = new AttributeFieldTypeBuilder(format);
    attributes.add(attribute);
    return attribute;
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
    if ((key == null && pattern == null) || value == null) {
      throw new IllegalStateException("A field needs a key and a value");
    }
    DefaultObjectKeyType keyType = new DefaultObjectKeyType(key, pattern, attributes.stream()
        .map(AttributeFieldTypeBuilder::build).collect(Collectors.toList()), format, annotations);
    return new DefaultObjectFieldType(keyType, value.build(), required, repeated, format, annotations);
  }
}
