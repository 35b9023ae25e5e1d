/*
 * Tests how the container's logging exporter configuration is read from a file and expanded into
 * one configuration per exporter. container writes logging-exporter.conf in the temporary
 * directory with the given YAML nested under mule.openTelemetry.logging.exporter, sets the
 * configurationFilePath system property to that directory and reads the container configuration
 * back. resolve feeds that to LoggingExporterConfigurationResolver. The property is cleared after
 * each test, so no later test reads a stale directory.
 */
package org.mule.runtime.logging.otel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingExporterConfigurationProvider;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

class LoggingExporterConfigurationTestCase {

  private static final String PREFIX = "mule.openTelemetry.logging.exporter";

  @TempDir
  Path dir;

  @AfterEach
  void clear() {
    System.clearProperty(PREFIX + ".configurationFilePath");
  }

  private ObservabilitySignalConfiguration container(String exporterYaml) throws IOException {
    // indent(8) puts every given line two spaces deeper than the exporter key, which sits at six,
    // so the YAML becomes that key's children.
    Files.writeString(dir.resolve("logging-exporter.conf"),
                      "mule:\n  openTelemetry:\n    logging:\n      exporter:\n" + exporterYaml.indent(8));
    System.setProperty(PREFIX + ".configurationFilePath", dir.toString());
    return OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration();
  }

  private static List<ObservabilitySignalConfiguration> resolve(ObservabilitySignalConfiguration cfg) {
    return new LoggingExporterConfigurationResolver(cfg).resolveExporterConfigurations();
  }

  @Test
  void containerConfigurationWithNamedExportersAndDefaults() throws IOException {
    // Exporter a sets only its type and b sets only its endpoint, so the remaining values come
    // from per-exporter defaults.
    List<ObservabilitySignalConfiguration> exporters = resolve(container("""
        enabled: true
        exporters:
          - name: a
            type: HTTP
          - name: b
            endpoint: http://127.0.0.1:1/x
        """));

    assertEquals(2, exporters.size());
    // a is HTTP without an endpoint and gets the default HTTP logs endpoint.
    assertEquals("http://localhost:4318/v1/logs", exporters.get(0).getStringValue(PREFIX + ".endpoint"));
    // b has no type, so it defaults to GRPC.
    assertEquals("GRPC", exporters.get(1).getStringValue(PREFIX + ".type"));
    assertEquals("http://127.0.0.1:1/x", exporters.get(1).getStringValue(PREFIX + ".endpoint"));
    assertEquals(512, exporters.get(1).getIntValue(PREFIX + ".batch.maxSize"));
    // b sets no enabled key and resolves to "false", so the container-level enabled: true does not
    // carry over into a listed exporter.
    assertEquals("false", exporters.get(1).getStringValue(PREFIX + ".enabled"));
  }

  @Test
  void singleExporterShorthandAndSystemPropertiesWithoutFile() throws IOException {
    // Without an exporters list, the top-level keys describe a single exporter.
    List<ObservabilitySignalConfiguration> exporters = resolve(container("type: HTTP\nenabled: true\n"));
    assertEquals(1, exporters.size());
    assertEquals("http://localhost:4318/v1/logs", exporters.get(0).getStringValue(PREFIX + ".endpoint"));

    // A directory with no configuration file makes the provider build its configuration from
    // system properties. Its default endpoint differs from the HTTP one asserted above.
    System.setProperty(PREFIX + ".configurationFilePath", dir.resolve("none").toString());
    ObservabilitySignalConfiguration fromProperties =
        OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration();
    assertEquals("http://localhost:4317", fromProperties.getStringValue(PREFIX + ".endpoint"));
  }

  @Test
  void exporterListRules() throws IOException {
    // A list that mixes a named and an unnamed entry is rejected. The last assertion shows that a
    // list holding a single unnamed entry is accepted.
    IllegalArgumentException unnamed = assertThrows(IllegalArgumentException.class,
                                                    () -> resolve(container("exporters:\n  - name: a\n  - type: HTTP\n")));
    assertEquals(LoggingExporterConfigurationResolver.NAME_REQUIRED_MESSAGE, unnamed.getMessage());
    IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class,
                                                      () -> resolve(container("exporters:\n  - name: a\n  - name: a\n")));
    assertEquals("Duplicate exporter name 'a'.", duplicate.getMessage());
    // exporters must be a list: a scalar and a map both throw, and an empty list resolves to no
    // exporters.
    assertThrows(IllegalArgumentException.class, () -> resolve(container("exporters: otlp\n")));
    assertThrows(IllegalArgumentException.class, () -> resolve(container("exporters: {name: a}\n")));
    assertTrue(resolve(container("exporters: []\n")).isEmpty());
    assertEquals(1, resolve(container("exporters:\n  - type: HTTP\n")).size());
  }
}
