// Stand-in for the host's metadata model: the Boolean type.
package org.mule.metadata.api.model;

public interface BooleanType extends MetadataType {
}
