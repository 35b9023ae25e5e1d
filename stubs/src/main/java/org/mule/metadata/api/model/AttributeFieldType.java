// Stand-in for the host's metadata model: an attribute of an object key: its key, value type and required flag.
package org.mule.metadata.api.model;

public interface AttributeFieldType extends MetadataType {

  AttributeKeyType getKey();

  MetadataType getValue();

  boolean isRequired();
}
