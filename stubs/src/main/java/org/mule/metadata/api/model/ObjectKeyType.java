// Stand-in for the host's metadata model: the key of an object field.
package org.mule.metadata.api.model;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public interface ObjectKeyType extends MetadataType {

  QName getName();

  /** A key is a name, or (with no name) a pattern the names of the field match. */
  default boolean isName() {
    return getName() != null;
  }

  default Pattern getPattern() {
    return null;
  }

  default Collection<AttributeFieldType> getAttributes() {
    return Collections.emptyList();
  }
}
