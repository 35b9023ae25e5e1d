// Stand-in for the host's metadata model: the Number type.
package org.mule.metadata.api.model;

public interface NumberType extends MetadataType {
}
