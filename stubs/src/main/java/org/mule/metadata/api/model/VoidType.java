// Stand-in for the host's metadata model: the Void type.
package org.mule.metadata.api.model;

public interface VoidType extends MetadataType {
}
