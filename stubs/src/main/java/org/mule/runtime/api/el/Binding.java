// Stand-in for the host API: one named value of a binding context.
package org.mule.runtime.api.el;

import org.mule.runtime.api.metadata.TypedValue;

public class Binding {

  private final String identifier;
  private final TypedValue<?> value;

  public Binding(String identifier, TypedValue<?> value) {
    this.identifier = identifier;
    this.value = value;
  }

  public String identifier() {
    return identifier;
  }

  public TypedValue<?> value() {
    return value;
  }
}
