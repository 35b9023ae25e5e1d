// Stand-in for the host's metadata model: the Any type.
package org.mule.metadata.api.model;

public interface AnyType extends MetadataType {
}
