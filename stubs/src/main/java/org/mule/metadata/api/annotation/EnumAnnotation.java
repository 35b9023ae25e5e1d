// Stand-in for the host's metadata model: the values a type is restricted to.
package org.mule.metadata.api.annotation;

public class EnumAnnotation<T> implements TypeAnnotation {

  private final T[] values;

  public EnumAnnotation(T[] values) {
    this.values = values;
  }

  @Override
  public String getName() {
    return "enum";
  }

  public T[] getValues() {
    return values;
  }
}
