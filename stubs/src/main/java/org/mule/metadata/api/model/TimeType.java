// Stand-in for the host's metadata model: the Time type.
package org.mule.metadata.api.model;

public interface TimeType extends MetadataType {
}
