// Stand-in for the host's metadata model: the key of an object field: a name or a name pattern, with attributes.
package org.mule.metadata.api.model;

import java.util.Collection;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public interface ObjectKeyType extends MetadataType {

  QName getName();

  Pattern getPattern();

  Collection<AttributeFieldType> getAttributes();

  default boolean isName() {
    return getName() != null;
  }
}
