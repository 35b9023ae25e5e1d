// Stand-in for the host's metadata model: a tuple: an array whose items have one type each, in order.
package org.mule.metadata.api.model;

import java.util.List;

public interface TupleType extends MetadataType {

  List<MetadataType> getTypes();
}
