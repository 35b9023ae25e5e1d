// Stand-in for the host's metadata model: the Regex type.
package org.mule.metadata.api.model.impl;

import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.model.RegexType;
import org.mule.metadata.api.model.MetadataFormat;

public class DefaultRegexType extends BaseMetadataType implements RegexType {

  public DefaultRegexType(MetadataFormat format, Set<TypeAnnotation> annotations) {
    super(format, annotations);
  }
}
