// Stand-in for the host's metadata model: the LocalDateTime type.
package org.mule.metadata.api.model;

public interface LocalDateTimeType extends MetadataType {
}
