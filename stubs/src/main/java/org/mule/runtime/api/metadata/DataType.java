// Stand-in for the host API: the Java type and media type of a value.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * No equals here, so two DataTypes built alike are equal only if they are one object; the host's
 * DataType compares type and media type.
 */
public class DataType implements Serializable {

  public static final DataType OBJECT = builder().type(Object.class).mediaType(MediaType.ANY).build();
  public static final DataType STRING = builder().type(String.class).mediaType(MediaType.TEXT).build();

  private final Class<?> type;
  private final MediaType mediaType;

  private DataType(Class<?> type, MediaType mediaType) {
    this.type = type;
    this.mediaType = mediaType;
  }

  public static DataTypeBuilder builder() {
    return new DataTypeBuilder();
  }

  public static DataType fromObject(Object value) {
    return builder().type(value == null ? Object.class : value.getClass()).build();
  }

  public Class<?> getType() {
    return type;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  @Override
  public String toString() {
    return "DataType{type=" + type.getName() + ", mediaType=" + mediaType + "}";
  }

  public static class DataTypeBuilder {

    private Class<?> type = Object.class;
    private MediaType mediaType = MediaType.ANY;
    private Charset charset;

    public DataTypeBuilder type(Class<?> type) {
      this.type = type;
      return this;
    }

    public DataTypeBuilder mediaType(MediaType mediaType) {
      this.mediaType = mediaType;
      return this;
    }

    public DataTypeBuilder mediaType(String mediaType) {
      return mediaType(MediaType.parse(mediaType));
    }

    public DataTypeBuilder charset(Charset charset) {
      this.charset = charset;
      return this;
    }

    public DataType build() {
      return new DataType(type, charset == null ? mediaType : mediaType.withCharset(charset));
    }
  }
}
