// Stand-in for the host's metadata model: an object type: its fields, and whether it is open to more fields.
package org.mule.metadata.api.model;

import java.util.Collection;
import java.util.Optional;

public interface ObjectType extends MetadataType {

  Collection<ObjectFieldType> getFields();

  boolean isOpen();

  boolean isOrdered();

  /** The type of the fields an open object takes beyond its declared ones, when it is restricted. */
  default Optional<MetadataType> getOpenRestriction() {
    return Optional.empty();
  }

  default Optional<ObjectFieldType> getFieldByName(String name) {
    return getFields().stream().filter(f -> f.getKey().getName().getLocalPart().equals(name)).findFirst();
  }
}
