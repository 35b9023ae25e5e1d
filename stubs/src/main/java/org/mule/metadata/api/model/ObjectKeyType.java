// Stand-in for the host's metadata model: the key of an object field.
package org.mule.metadata.api.model;

import javax.xml.namespace.QName;

public interface ObjectKeyType extends MetadataType {

  QName getName();
}
