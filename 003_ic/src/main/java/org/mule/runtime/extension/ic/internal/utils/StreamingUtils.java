package org.mule.runtime.extension.ic.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

public class StreamingUtils {

  private StreamingUtils() {}

  /**
   * Consumes and closes the provided stream.
   *
   * @param stream The stream to consume.
   * @return An String that is resultant of the consumed stream with the required typed values.
   */
  public static TypedValue<String> consumeStreamAndClose(InputStream stream, MediaType targetMediaType, Charset targetCharset) {
    // The source charset is taken to equal the target charset, so bytes are decoded without any
    // re-encoding step.
    return consumeStringTransformAndClose(stream, targetCharset, targetMediaType, targetCharset);
  }

  /**
   * Consume a stream of unknown nature and transform it into String.
   *
   * @param stream The stream to consume.
   * @param sourceCharset The character encoding of the stream. This charset should match with the destination
   *        {@code targetCharset} in order to not change its encoding.
   * @param targetMediaType The {@link MediaType} configured in the {@code TypedValue} of destination String.
   * @param targetCharset The character encoding configured in the {@code TypedValue} of destination String.
   * @return An String value that is resultant of the transformation of the consumed stream with the required typed values.
   */
  public static TypedValue<String> consumeStringTransformAndClose(Object stream, Charset sourceCharset,
                                                                  MediaType targetMediaType, Charset targetCharset) {
    if (stream == null) {
      // Null input yields an empty string rather than an error.
      return toTypedValue("", targetMediaType, targetCharset);
    } else if (stream instanceof String) {
      return toTypedValue((String) stream, targetMediaType, targetCharset);
    } else if (stream instanceof InputStream) {
      return doConsumeAndClose((InputStream) stream, sourceCharset, targetMediaType, targetCharset);
    } else {
      throw new IllegalArgumentException("Cannot consume stream of unsupported type: " + stream.getClass().getName());
    }
  }

  private static TypedValue<String> doConsumeAndClose(InputStream stream, Charset sourceCharset, MediaType targetMediaType,
                                                      Charset targetCharset) {
    try {
      return toTypedValue(IOUtils.toString(stream, sourceCharset), targetMediaType, targetCharset);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // The stream is closed on every path, including a read failure, which is rethrown as
      // RuntimeException.
      IOUtils.closeQuietly(stream);
    }
  }

  private static TypedValue<String> toTypedValue(String value, MediaType mediaType, Charset encoding) {
    return new TypedValue<>(value, DataType.builder()
        .mediaType(mediaType)
        .charset(encoding)
        .build());
  }
}
