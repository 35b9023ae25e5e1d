// Stand-in for the host's metadata model: a TypeAlias annotation holding the alias name of the type.
package org.mule.metadata.api.annotation;

public class TypeAliasAnnotation implements TypeAnnotation {

  private final String value;

  public TypeAliasAnnotation(String value) {
    this.value = value;
  }

  @Override
  public String getName() {
    return "typeAlias";
  }

  public String getValue() {
    return value;
  }
}
