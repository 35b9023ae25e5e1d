// Stand-in for the host's metadata model: a type with its format and annotations.
package org.mule.metadata.api.model;

import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;

public interface MetadataType {

  MetadataFormat getMetadataFormat();

  Set<TypeAnnotation> getAnnotations();

  <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation);

  /** The simple kind of the type (Object, String, Array, ...), used in descriptions. */
  default String getKind() {
    return getClass().getSimpleName().replace("Default", "").replace("Type", "");
  }
}
