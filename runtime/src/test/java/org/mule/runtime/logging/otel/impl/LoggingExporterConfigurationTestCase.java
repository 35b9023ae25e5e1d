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

  private static final String P = "mule.openTelemetry.logging.exporter";

  @TempDir
  Path dir;

  @AfterEach
  void clear() {
    System.clearProperty(P + ".configurationFilePath");
  }

  private ObservabilitySignalConfiguration container(String exporterYaml) throws IOException {
    Files.writeString(dir.resolve("logging-exporter.conf"),
                      "mule:\n  openTelemetry:\n    logging:\n      exporter:\n" + exporterYaml.indent(8));
    System.setProperty(P + ".configurationFilePath", dir.toString());
    return OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration();
  }

  private static List<ObservabilitySignalConfiguration> resolve(ObservabilitySignalConfiguration cfg) {
    return new LoggingExporterConfigurationResolver(cfg).resolveExporterConfigurations();
  }

  @Test
  void containerConfigurationWithNamedExportersAndDefaults() throws IOException {
    List<ObservabilitySignalConfiguration> exporters = resolve(container("""
        enabled: true
        exporters:
          - name: a
            type: HTTP
          - name: b
            endpoint: http://127.0.0.1:1/x
        """));

    assertEquals(2, exporters.size());
    assertEquals("http://localhost:4318/v1/logs", exporters.get(0).getStringValue(P + ".endpoint"));
    assertEquals("GRPC", exporters.get(1).getStringValue(P + ".type"));
    assertEquals("http://127.0.0.1:1/x", exporters.get(1).getStringValue(P + ".endpoint"));
    assertEquals(512, exporters.get(1).getIntValue(P + ".batch.maxSize"));
    assertEquals("false", exporters.get(1).getStringValue(P + ".enabled"));
  }

  @Test
  void singleExporterShorthandAndSystemPropertiesWithoutFile() throws IOException {
    List<ObservabilitySignalConfiguration> exporters = resolve(container("type: HTTP\nenabled: true\n"));
    assertEquals(1, exporters.size());
    assertEquals("http://localhost:4318/v1/logs", exporters.get(0).getStringValue(P + ".endpoint"));

    System.setProperty(P + ".configurationFilePath", dir.resolve("none").toString());
    ObservabilitySignalConfiguration fromProperties =
        OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration();
    assertEquals("http://localhost:4317", fromProperties.getStringValue(P + ".endpoint"));
  }

  @Test
  void exporterListRules() throws IOException {
    IllegalArgumentException unnamed = assertThrows(IllegalArgumentException.class,
                                                    () -> resolve(container("exporters:\n  - name: a\n  - type: HTTP\n")));
    assertEquals(LoggingExporterConfigurationResolver.NAME_REQUIRED_MESSAGE, unnamed.getMessage());
    IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class,
                                                      () -> resolve(container("exporters:\n  - name: a\n  - name: a\n")));
    assertEquals("Duplicate exporter name 'a'.", duplicate.getMessage());
    assertThrows(IllegalArgumentException.class, () -> resolve(container("exporters: otlp\n")));
    assertThrows(IllegalArgumentException.class, () -> resolve(container("exporters: {name: a}\n")));
    assertTrue(resolve(container("exporters: []\n")).isEmpty());
    assertEquals(1, resolve(container("exporters:\n  - type: HTTP\n")).size());
  }
}
