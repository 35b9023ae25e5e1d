// Stand-in for the host's metadata model: an array type of one item type.
package org.mule.metadata.api.model;

public interface ArrayType extends MetadataType {

  MetadataType getType();
}
