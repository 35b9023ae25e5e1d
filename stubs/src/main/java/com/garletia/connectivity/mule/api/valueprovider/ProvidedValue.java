// Stand-in for the interpreter API: one value a value provider offers, with its label.
package com.garletia.connectivity.mule.api.valueprovider;

public class ProvidedValue {

  private final Object value;
  private final String label;

  public ProvidedValue(Object value, String label) {
    this.value = value;
    this.label = label;
  }

  public Object getValue() {
    return value;
  }

  public String getLabel() {
    return label;
  }
}
