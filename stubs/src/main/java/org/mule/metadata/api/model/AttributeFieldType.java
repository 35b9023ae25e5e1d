// Stand-in for the host's metadata model: an attribute of an object key (for example an XML attribute).
package org.mule.metadata.api.model;

public interface AttributeFieldType extends MetadataType {

  AttributeKeyType getKey();

  MetadataType getValue();

  boolean isRequired();
}
