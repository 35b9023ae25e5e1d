// Stand-in for the host's metadata model: a tuple of types.
package org.mule.metadata.api.model;

import java.util.List;

public interface TupleType extends MetadataType {

  List<MetadataType> getTypes();
}
