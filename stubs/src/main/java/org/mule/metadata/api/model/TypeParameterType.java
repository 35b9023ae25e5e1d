// Stand-in for the host's metadata model: a named type parameter.
package org.mule.metadata.api.model;

public interface TypeParameterType extends MetadataType {

  String getName();
}
