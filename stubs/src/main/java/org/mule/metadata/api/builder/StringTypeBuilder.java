// Stand-in for the host's metadata builders: the string type builder.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.impl.DefaultStringType;

public class StringTypeBuilder extends AbstractBuilder<StringType, StringTypeBuilder> {

  public StringTypeBuilder(MetadataFormat format) {
    super(format);
  }

  @Override
  protected StringType create() {
    return new DefaultStringType(format, annotations);
  }
}
