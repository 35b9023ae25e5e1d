/*
 * Turns a comma-separated "key=value" configuration string into a map, throwing
 * IllegalArgumentException for null input, blank entries and blank keys or values. The
 * KeyValueType passed in only supplies the wording of those messages. Keys and values are trimmed,
 * and a repeated key keeps its last value.
 */
package org.mule.runtime.module.observability.configuration;

import static java.lang.String.format;

import java.util.HashMap;
import java.util.Map;

public final class KeyValueParser {

  public enum KeyValueType {
    HTTP_HEADERS("HTTP headers"),
    OTEL_RESOURCE_ATTRIBUTES("OpenTelemetry resource attributes"),
    OTEL_DATA_POINT_ATTRIBUTES("OpenTelemetry data point attributes"),
    OTEL_ATTRIBUTE_RENAMES("OpenTelemetry attribute renames"),
    OTEL_TRACING_LEVEL_OVERRIDES_BY_LOCATION("Level overrides by location"),
    OTEL_TRACING_LEVEL_OVERRIDES_BY_COMPONENT("Level overrides by component");

    private final String name;

    KeyValueType(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public String getCapitalizedName() {
      // Upper-cases only the first character, so "HTTP headers" stays unchanged and is used to
      // start error sentences.
      return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
  }

  private KeyValueParser() {}

  /**
   * Parses as map a key-value String. Format: {@code "key1=value1,key2=value2,..."}
   * 
   * @param keyValueString String to be parsed.
   * @param type           Type of key-value. Used in error messages.
   * @return Map created from the parsing.
   */
  public static Map<String, String> parse(String keyValueString, KeyValueType type) {
    if (keyValueString == null) {
      throw new IllegalArgumentException(format("%s configuration string cannot be null", type.getCapitalizedName()));
    }

    Map<String, String> result = new HashMap<>();

    // An empty input gives one empty entry and so throws; " a=1 , ,b=2" throws on the blank middle
    // entry.
    String[] entries = keyValueString.split(",");
    for (String entry : entries) {
      entry = entry.trim();

      if (entry.isEmpty()) {
        throw new IllegalArgumentException(format("%s configuration contains empty entries", type.getCapitalizedName()));
      }

      // Only the first "=" separates, so "k=a=b" yields key "k" with value "a=b".
      int separatorIndex = entry.indexOf("=");
      if (separatorIndex == -1) {
        // A bare entry such as "flag" maps to an empty string, whereas "flag=" is rejected below.
        result.put(entry, "");
      } else {
        String key = entry.substring(0, separatorIndex).trim();
        if (key.isEmpty()) {
          throw new IllegalArgumentException(format("%s configuration contains empty %s keys", type.getCapitalizedName(),
                                                    type.getName()));
        }

        String value = entry.substring(separatorIndex + 1).trim();

        if (value.isEmpty()) {
          throw new IllegalArgumentException(format("%s configuration contains empty %s values", type.getCapitalizedName(),
                                                    type.getName()));
        }
        result.put(key, value);
      }
    }

    return result;
  }

}
