// Stand-in for the host's metadata model: format properties of a type (reader properties of its mime type).
package org.mule.metadata.api.annotation;

import java.util.Map;

public class MetadataFormatPropertiesAnnotation implements TypeAnnotation {

  private final Map<String, String> value;

  public MetadataFormatPropertiesAnnotation(Map<String, String> value) {
    this.value = value;
  }

  @Override
  public String getName() {
    return "metadataFormatProperties";
  }

  public Map<String, String> getValue() {
    return value;
  }
}
