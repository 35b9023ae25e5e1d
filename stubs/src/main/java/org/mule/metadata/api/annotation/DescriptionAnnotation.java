// Stand-in for the host's metadata model: a Description annotation holding one text value.
package org.mule.metadata.api.annotation;

public class DescriptionAnnotation implements TypeAnnotation {

  private final String value;

  public DescriptionAnnotation(String value) {
    this.value = value;
  }

  @Override
  public String getName() {
    return "description";
  }

  public String getValue() {
    return value;
  }
}
