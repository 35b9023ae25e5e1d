// Stand-in for the host's expression language: evaluates "#[read(payload, mimeType)]", which reads the payload (a
// stream, or else its text) as JSON through Jackson into maps, lists and plain values. Any other media type or
// expression is refused.
package org.mule.runtime.core.api.el;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

import com.fasterxml.jackson.databind.ObjectMapper;

public class DefaultExpressionLanguage implements ExpressionLanguage {

  private static final Pattern READ = Pattern.compile("#\\[\\s*read\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)\\s*]");
  private static final ObjectMapper JSON = new ObjectMapper();

  @Override
  @SuppressWarnings("unchecked")
  public <T> TypedValue<T> evaluate(String expression, DataType expectedOutputType, BindingContext context) {
    Matcher read = READ.matcher(expression.trim());
    // Only the single call read(payload, mimeType) is evaluated in this stub, unlike the host's
    // expression language, DataWeave, which evaluates general expressions.
    if (read.matches()) {
      Object payload = binding(context, read.group(1)).getValue();
      MediaType mediaType = MediaType.parse(String.valueOf(binding(context, read.group(2)).getValue()));
      Object value = read(payload, mediaType);
      return new TypedValue<>((T) value, DataType.builder().type(value == null ? Object.class : value.getClass())
          .mediaType(expectedOutputType == null ? MediaType.APPLICATION_JAVA : expectedOutputType.getMediaType()).build());
    }
    throw new IllegalArgumentException("Expression not supported: " + expression);
  }

  private static TypedValue<?> binding(BindingContext context, String name) {
    return context.lookup(name).orElseThrow(() -> new IllegalArgumentException("Unknown binding '" + name + "'"));
  }

  private static Object read(Object payload, MediaType mediaType) {
    Charset charset = mediaType.getCharset().orElse(StandardCharsets.UTF_8);
    try {
      String text = payload instanceof InputStream ? new String(((InputStream) payload).readAllBytes(), charset)
          : String.valueOf(payload);
      // Only JSON media types are read in this stub, whereas DataWeave's read also reads other
      // formats such as XML and CSV.
      if (mediaType.getSubType().equals("json") || mediaType.getSubType().endsWith("+json")) {
        return JSON.readValue(text, Object.class);
      }
      throw new IllegalArgumentException("Cannot read media type " + mediaType);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read the payload as " + mediaType + ": " + e.getMessage(), e);
    }
  }
}
