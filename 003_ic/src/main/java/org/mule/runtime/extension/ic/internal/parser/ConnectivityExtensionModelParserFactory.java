/*
 * Builds the extension parser from a connector model stored as JSON. The path comes from a loading
 * context parameter. The JSON is read into a plain map, deserialized into the connector model, and
 * wrapped in a ConnectivityExtensionModelParser.
 */
package org.mule.runtime.extension.ic.internal.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.parser.ExtensionModelParser;
import org.mule.runtime.extension.api.loader.parser.ExtensionModelParserFactory;
import org.mule.runtime.extension.ic.internal.loader.ExtensionConstants;
import org.mule.runtime.extension.ic.internal.loader.persistence.MuleModelDeserializer;

/**
 * Reads the connector model (JSON) that the loading context names under {@link ExtensionConstants#MODULE_PATH}: a file,
 * or else a resource of the extension's class loader.
 */
public class ConnectivityExtensionModelParserFactory implements ExtensionModelParserFactory {

  /**
   * One mapper is shared by all reads and is used only to read untyped maps.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  @Override
  public ExtensionModelParser createParser(ExtensionLoadingContext context) {
    // The parameter may be any object and its string form is used as the path. A missing parameter
    // fails loading with IllegalArgumentException.
    String modulePath = context.<Object>getParameter(ExtensionConstants.MODULE_PATH)
        .map(Object::toString)
        .orElseThrow(() -> new IllegalArgumentException("The loading context names no '" + ExtensionConstants.MODULE_PATH
            + "'"));
    return new ConnectivityExtensionModelParser(new MuleModelDeserializer().deserialize(read(modulePath, context)));
  }

  private static Map<?, ?> read(String modulePath, ExtensionLoadingContext context) {
    Path path = Paths.get(modulePath);
    try {
      // A path that names an existing regular file on disk wins over a class loader resource of
      // the same name.
      if (Files.isRegularFile(path)) {
        try (InputStream in = Files.newInputStream(path)) {
          return JSON.readValue(in, Map.class);
        }
      }
      // Falls back to this class's own loader when the context gives no extension class loader.
      ClassLoader classLoader = context.getExtensionClassLoader() != null ? context.getExtensionClassLoader()
          : ConnectivityExtensionModelParserFactory.class.getClassLoader();
      try (InputStream in = classLoader.getResourceAsStream(modulePath)) {
        // getResourceAsStream returns null for a missing resource, so that case is turned into a
        // clear error here rather than a failure inside the mapper.
        if (in == null) {
          throw new IllegalArgumentException("No connector model at '" + modulePath + "'");
        }
        return JSON.readValue(in, Map.class);
      }
    } catch (IOException e) {
      // Read and parse failures surface as IllegalArgumentException carrying the path and the
      // original cause.
      throw new IllegalArgumentException("Cannot read the connector model at '" + modulePath + "': " + e.getMessage(), e);
    }
  }
}
