// Stand-in for the host's metadata model: the Nothing type.
package org.mule.metadata.api.model;

public interface NothingType extends MetadataType {
}
