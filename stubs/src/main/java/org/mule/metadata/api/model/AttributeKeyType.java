// Stand-in for the host's metadata model: the key of an attribute: a name or a name pattern.
package org.mule.metadata.api.model;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public interface AttributeKeyType extends MetadataType {

  QName getName();

  Pattern getPattern();

  default boolean isName() {
    return getName() != null;
  }
}
