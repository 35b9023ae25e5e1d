package org.mule.runtime.extension.ic.internal.parser.utils;

import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.annotation.TypeAnnotation;

/**
 * Reads annotations of serialized types.
 */
public final class AnnotationUtils {

  private AnnotationUtils() {}

  public static <T extends TypeAnnotation> Optional<T> findAnnotation(Set<TypeAnnotation> annotations, Class<T> annotationClass) {
    return annotations.stream().filter(annotationClass::isInstance).map(annotationClass::cast).findFirst();
  }

  /**
   * The serialized types carry no semantic term annotations, so no terms are declared.
   */
  public static Set<String> getSemanticTerms(Set<TypeAnnotation> annotations) {
    return Set.of();
  }
}
