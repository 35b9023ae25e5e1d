// Stand-in for the host's metadata model: the Binary type.
package org.mule.metadata.api.model;

public interface BinaryType extends MetadataType {
}
