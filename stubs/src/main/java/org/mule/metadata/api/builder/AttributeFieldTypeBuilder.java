// Stand-in for the host's metadata builders: the builder of one attribute of an object key.
package org.mule.metadata.api.builder;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.AttributeFieldType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.impl.DefaultAttributeFieldType;
import org.mule.metadata.api.model.impl.DefaultAttributeKeyType;

public class AttributeFieldTypeBuilder extends AbstractBuilder<AttributeFieldType, AttributeFieldTypeBuilder> {

  private QName name;
  private TypeBuilder<? extends MetadataType> value;
  private boolean required;

  public AttributeFieldTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public AttributeFieldTypeBuilder name(QName name) {
    this.name = name;
    return this;
  }

  public AttributeFieldTypeBuilder value(TypeBuilder<? extends MetadataType> value) {
    this.value = value;
    return this;
  }

  public AttributeFieldTypeBuilder required(boolean required) {
    this.required = required;
    return this;
  }

  @Override
  protected AttributeFieldType create() {
    if (name == null || value == null) {
      throw new IllegalStateException("An attribute needs a name and a value");
    }
    return new DefaultAttributeFieldType(new DefaultAttributeKeyType(name, null, format, annotations), value.build(), required,
                                         format, annotations);
  }
}
