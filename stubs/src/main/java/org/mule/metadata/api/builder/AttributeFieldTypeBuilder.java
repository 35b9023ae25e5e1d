// Stand-in for the host's metadata builders: the builder of one key attribute.
package org.mule.metadata.api.builder;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.AttributeFieldType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultAttributeFieldType;

public class AttributeFieldTypeBuilder extends AbstractBuilder<AttributeFieldType, AttributeFieldTypeBuilder> {

  private QName name;
  private Pattern pattern;
  private TypeBuilder<? extends MetadataType> value;
  private boolean required;

  public AttributeFieldTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public AttributeFieldTypeBuilder name(QName name) {
    this.name = name;
    return this;
  }

  public AttributeFieldTypeBuilder pattern(Pattern pattern) {
    this.pattern = pattern;
    return this;
  }

  public AttributeFieldTypeBuilder value(TypeBuilder<? extends MetadataType> value) {
    this.value = value;
    return this;
  }

  public AttributeFieldTypeBuilder value(MetadataType value) {
    return value(() -> value);
  }

  public AttributeFieldTypeBuilder required(boolean required) {
    this.required = required;
    return this;
  }

  @Override
  protected AttributeFieldType create() {
    if (value == null || (name == null && pattern == null)) {
      throw new IllegalStateException("An attribute needs a name or pattern and a value");
    }
    return new DefaultAttributeFieldType(name, pattern, value.build(), required, format, annotations);
  }
}
