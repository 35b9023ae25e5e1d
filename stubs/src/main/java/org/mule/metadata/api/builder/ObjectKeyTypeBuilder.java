// Stand-in for the host's metadata builders: the builder of a field key: a name or a pattern, and attributes.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.ObjectKeyType;
import org.mule.metadata.api.model.impl.DefaultObjectKeyType;

public class ObjectKeyTypeBuilder extends AbstractBuilder<ObjectKeyType, ObjectKeyTypeBuilder> {

  private QName name;
  private Pattern pattern;
  private final List<AttributeFieldTypeBuilder> attributes = new ArrayList<>();

  public ObjectKeyTypeBuilder(MetadataFormat format) {
    super(format);
  }

  public ObjectKeyTypeBuilder name(QName name) {
    this.name = name;
    this.pattern = null;
    return this;
  }

  public ObjectKeyTypeBuilder pattern(Pattern pattern) {
    this.pattern = pattern;
    this.name = null;
    return this;
  }

  public AttributeFieldTypeBuilder addAttribute() {
    AttributeFieldTypeBuilder attribute = new AttributeFieldTypeBuilder(format);
    attributes.add(attribute);
    return attribute;
  }

  @Override
  protected ObjectKeyType create() {
    if (name == null && pattern == null) {
      throw new IllegalStateException("A key needs a name or a pattern");
    }
    return new DefaultObjectKeyType(name, pattern,
                                    attributes.stream().map(AttributeFieldTypeBuilder::build).collect(Collectors.toList()),
                                    format, annotations);
  }
}
