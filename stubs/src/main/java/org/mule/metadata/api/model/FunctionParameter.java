// Stand-in for the host's metadata model: a parameter of a function type.
package org.mule.metadata.api.model;

public class FunctionParameter {

  private final String name;
  private final MetadataType type;
  private final boolean optional;

  public FunctionParameter(String name, MetadataType type, boolean optional) {
    this.name = name;
    this.type = type;
    this.optional = optional;
  }

  public String getName() {
    return name;
  }

  public MetadataType getType() {
    return type;
  }

  public boolean isOptional() {
    return optional;
  }
}
