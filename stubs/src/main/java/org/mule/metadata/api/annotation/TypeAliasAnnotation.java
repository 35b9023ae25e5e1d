// Stand-in for the host's metadata model: an alias name of a type.
package org.mule.metadata.api.annotation;

public class TypeAliasAnnotation implements TypeAnnotation {

  private final String value;

  public TypeAliasAnnotation(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
