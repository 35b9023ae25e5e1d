/*
 * Checks a file-based signal configuration built as an anonymous subclass that reads test.conf
 * from a temporary directory and ignores load errors and a missing file. Nested YAML is looked up
 * by dotted keys and parsed into typed values. Placeholders resolve from system properties or
 * deployment properties depending on whether the key is artifact-level. Relative paths resolve
 * against the file's directory. Arrays come back as nested configurations, or scopes, that are
 * queried with the same dotted keys.
 */
package org.mule.runtime.module.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.module.observability.configuration.KeyValueParser.KeyValueType;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

class ObservabilityConfigurationFileTestCase {

  /**
   * Every key in these YAML texts sits under this prefix.
   */
  private static final String PREFIX = "mule.openTelemetry.logging.exporter";

  @TempDir
  Path dir;

  /**
   * System properties are global, so they are cleared to stop one test's values reaching another.
   */
  @AfterEach
  void clearProperties() {
    System.clearProperty("obs.test.endpoint");
    System.clearProperty(PREFIX + ".enabled");
    System.clearProperty("mule.observability.configuration.enableConfigurationAtApplicationLevel");
  }

  /**
   * With a null yaml no file is written, so the empty missing-file hook runs and only system
   * properties answer.
   */
  private ObservabilitySignalConfiguration configuration(String yaml, Properties deploymentProperties) throws IOException {
    if (yaml != null) {
      Files.writeString(dir.resolve("test.conf"), yaml);
    }
    return new AbstractFileObservabilitySignalConfiguration(path -> null, deploymentProperties, "app") {

      @Override
      protected void onConfigurationFileNotFound() {}

      @Override
      protected void onConfigurationFileLoadError(Exception e, File file) {}

      @Override
      protected String getSignalConfigurationFileName() {
        return "test.conf";
      }

      @Override
      protected Path getSignalConfigurationFileDirectoryPath() {
        return dir;
      }

      // Keys containing ".resource." count as artifact-level. The placeholder test shows these
      // draw on deployment properties.
      @Override
      protected boolean isArtifactLevelProperty(String key) {
        return key.contains(".resource.");
      }
    };
  }

  @Test
  void dottedKeysPlaceholdersAndRelativePaths() throws IOException {
    // Deployment property "obs.test.host" appears in no placeholder, so it has no effect.
    System.setProperty("obs.test.endpoint", "http://127.0.0.1:4318");
    Properties deployment = new Properties();
    deployment.setProperty("svc", "orders");
    deployment.setProperty("obs.test.host", "ignored");
    ObservabilitySignalConfiguration cfg = configuration("""
        mule:
          openTelemetry:
            logging:
              exporter:
                endpoint: ${obs.test.endpoint}/v1/logs
                batch: {maxSize: "1024"}
                tls: {caFileLocation: certs/ca.pem}
                resource: {service: {name: "${svc}-svc"}}
                headers: "a=1, b=2"
                missing: "${obs.test.nothing}"
        """, deployment);

    // The placeholder resolves from the system property and keeps its "/v1/logs" suffix.
    assertEquals("http://127.0.0.1:4318/v1/logs", cfg.getStringValue(PREFIX + ".endpoint"));
    // The quoted "1024" is still parsed as an int.
    assertEquals(1024, cfg.getIntValue(PREFIX + ".batch.maxSize"));
    // "${svc}" resolves to "orders" from the deployment properties because this key is
    // artifact-level.
    assertEquals("orders-svc", cfg.getStringValue(PREFIX + ".resource.service.name"));
    // The relative "certs/ca.pem" resolves against the configuration directory as an absolute
    // path.
    assertEquals(dir.resolve("certs/ca.pem").toAbsolutePath(), cfg.getPathValue(PREFIX + ".tls.caFileLocation"));
    // "a=1, b=2" is split on commas with the spaces trimmed.
    assertEquals(Map.of("a", "1", "b", "2"), cfg.getKeyValues(PREFIX + ".headers", KeyValueType.HTTP_HEADERS));
    // A placeholder with no property behind it throws when read.
    assertThrows(RuntimeException.class, () -> cfg.getStringValue(PREFIX + ".missing"));
    // an object where a value is expected
    assertThrows(IllegalArgumentException.class, () -> cfg.getStringValue(PREFIX + ".batch"));
  }

  @Test
  void runtimeLevelKeysIgnoreDeploymentProperties() throws IOException {
    Properties deployment = new Properties();
    deployment.setProperty("obs.test.endpoint", "http://from-deployment");
    System.setProperty("obs.test.endpoint", "http://from-system");
    ObservabilitySignalConfiguration cfg = configuration("""
        mule: {openTelemetry: {logging: {exporter: {endpoint: "${obs.test.endpoint}", resource: {attributes: "e=${obs.test.endpoint}"}}}}}
        """, deployment);

    // Trace: the same placeholder gives the system value for the runtime-level endpoint but the
    // deployment value under ".resource.", even though both sources define it.
    assertEquals("http://from-system", cfg.getStringValue(PREFIX + ".endpoint"));
    assertEquals("e=http://from-deployment", cfg.getStringValue(PREFIX + ".resource.attributes"));
  }

  @Test
  void withoutFileSystemPropertiesAreRead() throws IOException {
    // With no file, this key is answered by the system property alone.
    System.setProperty(PREFIX + ".enabled", "true");
    ObservabilitySignalConfiguration cfg = configuration(null, new Properties());

    assertTrue(cfg.getBooleanValue(PREFIX + ".enabled"));
    // An absent array is reported as no scopes and an empty list, not null.
    assertFalse(cfg.hasConfigurationScopes(PREFIX + ".exporters"));
    assertTrue(cfg.getConfigurationScopes(PREFIX + ".exporters").isEmpty());
  }

  @Test
  void scopesAnswerTheArrayAndTheParentKeysAndNest() throws IOException {
    ObservabilitySignalConfiguration cfg = configuration("""
        mule:
          openTelemetry:
            logging:
              exporter:
                endpoint: root
                exporters:
                  - name: first
                    endpoint: one
                    tls: {caFileLocation: ca.pem}
                    enrichmentRules:
                      - selectors: ["org.acme.*", " "]
                        rename: "a=b"
                      - extraAttributes: "x=y"
                  - name: second
        """, new Properties());

    assertTrue(cfg.hasConfigurationScopes(PREFIX + ".exporters"));
    // A scalar key does not count as a scope.
    assertFalse(cfg.hasConfigurationScopes(PREFIX + ".endpoint"));
    List<ObservabilitySignalConfiguration> exporters = cfg.getConfigurationScopes(PREFIX + ".exporters");
    assertEquals(2, exporters.size());
    ObservabilitySignalConfiguration first = exporters.get(0);
    // Inside a scope, fields are read with the parent prefix plus the field name; no index appears
    // in the key.
    assertEquals("first", first.getStringValue(PREFIX + ".name"));
    assertEquals("one", first.getStringValue(PREFIX + ".endpoint"));
    // The second exporter has no endpoint and gets null instead of inheriting the parent's "root".
    assertNull(exporters.get(1).getStringValue(PREFIX + ".endpoint"));
    // Keys under another signal's prefix are absent from the scope.
    assertNull(first.getStringValue("mule.openTelemetry.meter.exporter.name"));
    // A nested scope resolves relative paths against the same directory.
    assertEquals(dir.resolve("ca.pem").toAbsolutePath(), first.getPathValue(PREFIX + ".tls.caFileLocation"));
    // the same scopes through the older name
    assertEquals("second", cfg.getExporterScopes(PREFIX).get(1).getStringValue(PREFIX + ".name"));

    List<ObservabilitySignalConfiguration> rules = first.getConfigurationScopes(PREFIX + ".enrichmentRules");
    assertEquals(2, rules.size());
    // The blank " " entry is dropped from the selector list.
    assertEquals(List.of("org.acme.*"), rules.get(0).getStringListValue(PREFIX + ".enrichmentRules.selectors"));
    assertEquals(Map.of("a", "b"), rules.get(0).getKeyValues(PREFIX + ".enrichmentRules.rename", KeyValueType.OTEL_ATTRIBUTE_RENAMES));
    // A rule without selectors returns null, not an empty list.
    assertNull(rules.get(1).getStringListValue(PREFIX + ".enrichmentRules.selectors"));
    // An exporter without rules yields an empty list.
    assertTrue(exporters.get(1).getConfigurationScopes(PREFIX + ".enrichmentRules").isEmpty());
  }
}
