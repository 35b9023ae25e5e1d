// Stand-in for the host's metadata model: the LocalTime type.
package org.mule.metadata.api.model;

public interface LocalTimeType extends MetadataType {
}
