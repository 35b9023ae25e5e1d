// Stand-in for the host's metadata model: properties of the format (for example reader properties).
package org.mule.metadata.api.annotation;

import java.util.Map;

public class MetadataFormatPropertiesAnnotation implements TypeAnnotation {

  private final Map<String, String> value;

  public MetadataFormatPropertiesAnnotation(Map<String, String> value) {
    this.value = value;
  }

  public Map<String, String> getValue() {
    return value;
  }
}
