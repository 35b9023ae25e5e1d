// Stand-in for the host's metadata builders: a builder that takes annotations.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.annotation.TypeAnnotation;

public interface WithAnnotation<T> {

  T with(TypeAnnotation annotation);
}
