// Stand-in for the host's metadata model: an annotation attached to a type.
package org.mule.metadata.api.annotation;

public interface TypeAnnotation {

  /** The annotation's name: its class name without "Annotation", starting in lower case (for example "typeId"). */
  default String getName() {
    String name = getClass().getSimpleName().replaceFirst("Annotation$", "");
    return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }
}
