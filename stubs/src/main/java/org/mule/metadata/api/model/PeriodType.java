// Stand-in for the host's metadata model: the Period type.
package org.mule.metadata.api.model;

public interface PeriodType extends MetadataType {
}
