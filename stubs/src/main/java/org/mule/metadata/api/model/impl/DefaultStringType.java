// Stand-in for the host's metadata model: the String type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultStringType extends BaseMetadataType implements StringType {

  public DefaultStringType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
