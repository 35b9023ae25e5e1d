package org.mule.runtime.extension.ic.internal.utils;

import static org.mule.runtime.extension.ic.internal.utils.Constants.STATUS_CODE;

import com.garletia.connectivity.mule.api.Content;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.metadata.MediaType;

public class ContentExtractorUtils {

  private ContentExtractorUtils() {}

  public static InputStream getRawValue(Content content) {
    // A missing raw value throws RuntimeException instead of returning null.
    return content.getRawValue().orElseThrow(() -> new RuntimeException("Content is empty"));
  }

  /**
   * Build a map of output attributes from content's transport attributes.
   *
   * @param content The content from which to extract output attributes.
   * @return A map of output attributes.
   */
  public static Map<String, Object> getOutputAttributes(Content content) {

    Map<String, Object> attributes = new HashMap<>();
    // Only statusCode is copied. The key is always present, mapping to null when there are no
    // transport attributes or the status code is absent.
    Map<String, Object> transportAttributes = content.getTransportAttributes()
        .orElseGet(Collections::emptyMap);

    attributes.put(STATUS_CODE, transportAttributes.get(STATUS_CODE));
    return attributes;
  }

  public static MediaType getMediaType(Content content) {
    // A missing or blank content type falls back to application/json. A malformed one lets the
    // exception from MediaType.parse propagate.
    return content.getContentType()
        .filter(contentType -> !contentType.isBlank())
        .map(MediaType::parse)
        .orElse(MediaType.APPLICATION_JSON);
  }

}
