// Stand-in for the host's metadata model: a field of an object type: key, value type, required and repeated flags.
package org.mule.metadata.api.model;

public interface ObjectFieldType extends MetadataType {

  ObjectKeyType getKey();

  MetadataType getValue();

  boolean isRequired();

  boolean isRepeated();
}
