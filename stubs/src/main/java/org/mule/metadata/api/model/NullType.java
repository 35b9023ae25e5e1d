// Stand-in for the host's metadata model: the Null type.
package org.mule.metadata.api.model;

public interface NullType extends MetadataType {
}
