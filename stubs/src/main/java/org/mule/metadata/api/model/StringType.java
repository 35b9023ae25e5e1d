// Stand-in for the host's metadata model: the String type.
package org.mule.metadata.api.model;

public interface StringType extends MetadataType {
}
