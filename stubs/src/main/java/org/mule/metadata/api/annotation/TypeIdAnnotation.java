// Stand-in for the host's metadata model: a TypeId annotation holding one text value.
package org.mule.metadata.api.annotation;

public class TypeIdAnnotation implements TypeAnnotation {

  private final String value;

  public TypeIdAnnotation(String value) {
    this.value = value;
  }

  @Override
  public String getName() {
    return "typeId";
  }

  public String getValue() {
    return value;
  }
}
