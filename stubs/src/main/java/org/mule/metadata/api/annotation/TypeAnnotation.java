// Stand-in for the host's metadata model: an annotation attached to a type.
package org.mule.metadata.api.annotation;

public interface TypeAnnotation {

  default String getName() {
    return getClass().getSimpleName();
  }
}
