// Stand-in for the host's metadata model: the Regex type.
package org.mule.metadata.api.model;

public interface RegexType extends MetadataType {
}
