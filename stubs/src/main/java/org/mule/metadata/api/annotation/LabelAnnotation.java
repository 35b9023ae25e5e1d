// Stand-in for the host's metadata model: a Label annotation holding one text value.
package org.mule.metadata.api.annotation;

public class LabelAnnotation implements TypeAnnotation {

  private final String value;

  public LabelAnnotation(String value) {
    this.value = value;
  }

  @Override
  public String getName() {
    return "label";
  }

  public String getValue() {
    return value;
  }
}
