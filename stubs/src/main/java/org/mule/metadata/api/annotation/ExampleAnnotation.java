// Stand-in for the host's metadata model: an example value of a type.
package org.mule.metadata.api.annotation;

public class ExampleAnnotation implements TypeAnnotation {

  private final String value;

  public ExampleAnnotation(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
