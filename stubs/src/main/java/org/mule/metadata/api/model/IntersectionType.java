// Stand-in for the host's metadata model: a intersection of types.
package org.mule.metadata.api.model;

import java.util.List;

public interface IntersectionType extends MetadataType {

  List<MetadataType> getTypes();
}
