// Stand-in for the host's metadata model: a union of types.
package org.mule.metadata.api.model;

import java.util.List;

public interface UnionType extends MetadataType {

  List<MetadataType> getTypes();
}
