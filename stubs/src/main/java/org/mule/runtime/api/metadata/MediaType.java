// Stand-in for the host API: a media type (primary/sub type and an optional charset), parsed from text.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Optional;

public class MediaType implements Serializable {

  public static final MediaType ANY = new MediaType("*", "*", null);
  public static final MediaType APPLICATION_JAVA = new MediaType("application", "java", null);
  public static final MediaType APPLICATION_JSON = new MediaType("application", "json", null);
  public static final MediaType TEXT = new MediaType("text", "plain", null);

  private final String primaryType;
  private final String subType;
  private final String charset;

  private MediaType(String primaryType, String subType, String charset) {
    this.primaryType = primaryType;
    this.subType = subType;
    this.charset = charset;
  }

  public static MediaType create(String primaryType, String subType) {
    return new MediaType(primaryType, subType, null);
  }

  /** Parses "type/subtype[; charset=x]"; other parameters are dropped. */
  public static MediaType parse(String text) {
    String[] parts = text.split(";");
    String[] types = parts[0].trim().toLowerCase(Locale.ROOT).split("/");
    if (types.length != 2 || types[0].isEmpty() || types[1].isEmpty()) {
      throw new IllegalArgumentException("MediaType cannot be parsed: " + text);
    }
    String charset = null;
    for (int i = 1; i < parts.length; i++) {
      String[] param = parts[i].trim().split("=", 2);
      if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
        charset = Charset.forName(param[1].trim().replace("\"", "")).name();
      }
    }
    return new MediaType(types[0], types[1], charset);
  }

  public String getPrimaryType() {
    return primaryType;
  }

  public String getSubType() {
    return subType;
  }

  public Optional<Charset> getCharset() {
    return Optional.ofNullable(charset).map(Charset::forName);
  }

  public MediaType withCharset(Charset charset) {
    return new MediaType(primaryType, subType, charset == null ? null : charset.name());
  }

  public boolean matches(MediaType other) {
    return primaryType.equals(other.primaryType) && subType.equals(other.subType);
  }

  public String toRfcString() {
    return primaryType + "/" + subType + (charset == null ? "" : "; charset=" + charset);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MediaType && toRfcString().equals(((MediaType) o).toRfcString());
  }

  @Override
  public int hashCode() {
    return toRfcString().hashCode();
  }

  @Override
  public String toString() {
    return toRfcString();
  }
}
