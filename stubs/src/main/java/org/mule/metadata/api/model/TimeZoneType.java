// Stand-in for the host's metadata model: the TimeZone type.
package org.mule.metadata.api.model;

public interface TimeZoneType extends MetadataType {
}
