// Stand-in for the host's metadata model: the values a type is limited to.
package org.mule.metadata.api.annotation;

public class EnumAnnotation<T> implements TypeAnnotation {

  private final T[] values;

  public EnumAnnotation(T[] values) {
    this.values = values;
  }

  public T[] getValues() {
    return values;
  }
}
