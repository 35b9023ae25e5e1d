// Stand-in for the host's metadata model: a type parameter, known by name.
package org.mule.metadata.api.model;

public interface TypeParameterType extends MetadataType {

  String getName();
}
