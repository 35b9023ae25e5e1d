package org.mule.runtime.extension.ic.internal.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.Cursor;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.ic.internal.error.ConnectivityError;

public class StreamingParameterUtils {

  private static final DataType JAVA_OBJECT =
      DataType.builder().type(Object.class).mediaType(MediaType.APPLICATION_JAVA).build();

  private static final String PAYLOAD = "payload";
  private static final String MIME_TYPE = "mimeType";
  private static final String DEFAULT_MIME_TYPE = "application/json";
  private static final String EXPRESSION = "#[read(payload, mimeType)]";
  private static final String UNSUPPORTED_MIME_TYPE_ERROR_MESSAGE = "Unsupported MIME type for the given payload";

  private StreamingParameterUtils() {}

  /**
   * Resolve processor parameters containing an InputStream or CursorProvider, retrieving a map with the
   * values of the InputStreams or CursorProviders resolved as objects.
   *
   * <p>This method will read from the resolved streams, its origin must be correctly closed after calling
   * this method.
   *
   * @param parameters Map of arguments to invoke the operation or execute the Metadata Resolver.
   * @param expressionLanguage The expression language to use.
   * @return A copy of {@code parameters} with the streaming values resolved.
   */
  public static Map<String, Object> resolveStreamingParameters(Map<String, Object> parameters,
                                                        ExpressionLanguage expressionLanguage) {
    // Only the copy is changed. Replacing values through entry.setValue during iteration is
    // allowed because the set of keys stays the same.
    Map<String, Object> resolvedParameters = new HashMap<>(parameters);
    for (Map.Entry<String, Object> entry : resolvedParameters.entrySet()) {
      try {
        Object value = entry.getValue();
        if (value instanceof CursorProvider<?> cursorProvider) {
          try (Cursor cursor = cursorProvider.openCursor()) {
            // This assumes the provider opens a byte cursor that is an InputStream; other cursors
            // throw ClassCastException, which is rethrown as a CONNECTIVITY error.
            InputStream inputStream = (InputStream) cursor;
            entry.setValue(convert(inputStream, expressionLanguage).getValue());
          }
        } else if (value instanceof InputStream) {
          entry.setValue(convert((InputStream) value, expressionLanguage).getValue());
        }
      } catch (ModuleException moduleException) {
        throw moduleException;
      } catch (Exception exception) {
        throw new ModuleException(exception.getMessage(), ConnectivityError.CONNECTIVITY, exception);
      }
    }

    return resolvedParameters;
  }

  private static <T> TypedValue<T> convert(InputStream inputStream, ExpressionLanguage expressionLanguage) {
    TypedValue<Object> payload = TypedValue.of(inputStream);
    // Every stream is parsed as JSON. Input that is not JSON makes the evaluation fail and is
    // reported as an unsupported MIME type.
    TypedValue<String> mimeType = TypedValue.of(DEFAULT_MIME_TYPE);

    BindingContext context = BindingContext.builder().addBinding(PAYLOAD, payload)
        .addBinding(MIME_TYPE, mimeType)
        .build();
    try {
      return expressionLanguage.evaluate(EXPRESSION, JAVA_OBJECT, context);
    } catch (Exception exception) {
      throw new ModuleException(UNSUPPORTED_MIME_TYPE_ERROR_MESSAGE, MuleErrors.EXPRESSION);
    }
  }
}
