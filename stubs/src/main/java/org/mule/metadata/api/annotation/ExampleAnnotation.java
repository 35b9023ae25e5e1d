// Stand-in for the host's metadata model: an Example annotation holding a sample of the type.
package org.mule.metadata.api.annotation;

public class ExampleAnnotation implements TypeAnnotation {

  private final String value;

  public ExampleAnnotation(String value) {
    this.value = value;
  }

  @Override
  public String getName() {
    return "example";
  }

  public String getValue() {
    return value;
  }
}
