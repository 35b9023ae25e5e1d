// Stand-in for the interpreter API: a piece of content the interpreter returns: raw bytes, content type and
// transport attributes (such as the status code).
package com.garletia.connectivity.mule.api;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

public class Content {

  private final InputStream rawValue;
  private final String contentType;
  private final Map<String, Object> transportAttributes;

  public Content(InputStream rawValue, String contentType, Map<String, Object> transportAttributes) {
    this.rawValue = rawValue;
    this.contentType = contentType;
    this.transportAttributes = transportAttributes;
  }

  public Optional<InputStream> getRawValue() {
    return Optional.ofNullable(rawValue);
  }

  public Optional<String> getContentType() {
    return Optional.ofNullable(contentType);
  }

  public Optional<Map<String, Object>> getTransportAttributes() {
    return Optional.ofNullable(transportAttributes);
  }
}
