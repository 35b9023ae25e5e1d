// Stand-in for the interpreter's persistence model: an argument value taken from a named context variable.
package com.garletia.connectivity.mule.persistence.model.provider;

public class SerializedContextReferenceVariable implements SerializedTypeReferenceExpression {

  private final String name;

  public SerializedContextReferenceVariable(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
