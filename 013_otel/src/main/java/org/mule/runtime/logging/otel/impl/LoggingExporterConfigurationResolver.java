package org.mule.runtime.logging.otel.impl;

import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingExporterConfigurationProvider.LOGGING_EXPORTERS_KEY;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingExporterConfigurationProvider.LOGGING_EXPORTER_NAME_KEY;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

/**
 * Resolves the per-logging-exporter property sets declared on an {@link ObservabilitySignalConfiguration}, including the validation
 * of the {@code mule.openTelemetry.logging.exporter.exporters} array form.
 * <p>
 * Structural errors (a non-list where the array form is expected, a missing or duplicate
 * {@code mule.openTelemetry.logging.exporter.name}) always fail with an {@link IllegalArgumentException}. This class only shapes
 * and validates the list.
 */
public final class LoggingExporterConfigurationResolver {

  public static final String EXPORTERS_NOT_A_LIST_MESSAGE =
      "'%s' is present but is not a list of exporters. Declare it as a YAML sequence (each element prefixed with '- ') or remove it to use the single-exporter shorthand.";
  public static final String NAME_REQUIRED_MESSAGE = "Exporter 'name' is required when using 'exporters:[]'.";
  public static final String DUPLICATE_NAME_MESSAGE = "Duplicate exporter name '%s'.";

  private final ObservabilitySignalConfiguration configuration;

  public LoggingExporterConfigurationResolver(ObservabilitySignalConfiguration configuration) {
    // Null is rejected here, so the resolve methods never need to check for it.
    this.configuration = Objects.requireNonNull(configuration, "configuration must not be null");
  }

  /**
   * Resolves the per-exporter property sets from the configuration.
   * <p>
   * When {@code mule.openTelemetry.logging.exporter.exporters} is present it resolves to one property set per exporter object;
   * otherwise the container's own configuration is treated as a single exporter.
   *
   * @return the per-exporter property sets.
   * @throws IllegalArgumentException if {@code mule.openTelemetry.logging.exporter.exporters} is present but does not declare a
   *                                  sequence, if two or more exporter objects are declared and any of them omits the
   *                                  {@code mule.openTelemetry.logging.exporter.name} property, or if a name is duplicated.
   */
  public List<ObservabilitySignalConfiguration> resolveExporterConfigurations() {
    List<ObservabilitySignalConfiguration> exporterConfigurations = resolveUserExporterConfigurations();
    // Runs on both the array and the shorthand result, so the name rules apply whichever form was
    // used.
    validateNames(exporterConfigurations);
    return exporterConfigurations;
  }

  /**
   * Resolves the exporters declared under {@code mule.openTelemetry.logging.exporter.exporters}, guarding against a non-list
   * value.
   */
  private List<ObservabilitySignalConfiguration> resolveUserExporterConfigurations() {
    // The array form wins: when scopes are present, each one is an exporter and the scalar check
    // is skipped.
    if (configuration.hasConfigurationScopes(LOGGING_EXPORTERS_KEY)) {
      return configuration.getConfigurationScopes(LOGGING_EXPORTERS_KEY);
    }

    // Runs before the shorthand fallback, so a scalar exporters value fails instead of being
    // silently ignored.
    rejectNonArrayExporters();
    return Collections.singletonList(configuration);
  }

  /**
   * Fails when {@code mule.openTelemetry.logging.exporter.exporters} is declared but is not a list. A list of objects is handled
   * separately by {@link #resolveUserExporterConfigurations()}; only an absent key falls through to the single-exporter
   * shorthand.
   */
  private void rejectNonArrayExporters() {
    String scalar;
    try {
      // An IllegalArgumentException from reading the value is rethrown with the user-facing
      // message, keeping the original as the cause.
      scalar = configuration.getStringValue(LOGGING_EXPORTERS_KEY);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(String.format(EXPORTERS_NOT_A_LIST_MESSAGE, LOGGING_EXPORTERS_KEY), e);
    }
    // A non-null string means the key was declared as a scalar, such as exporters: otlp.
    if (scalar != null) {
      throw new IllegalArgumentException(String.format(EXPORTERS_NOT_A_LIST_MESSAGE, LOGGING_EXPORTERS_KEY));
    }
  }

  /**
   * Ensures that when more than one exporter object is declared, every exporter provides a name and that names are unique. A
   * single unnamed exporter (the shorthand path) is accepted.
   */
  private static void validateNames(List<ObservabilitySignalConfiguration> exporterConfigurations) {
    // A lone exporter may stay unnamed; with two or more, every exporter needs a name. An empty
    // list passes.
    boolean multi = exporterConfigurations.size() > 1;
    Set<String> seenNames = new HashSet<>();
    for (ObservabilitySignalConfiguration exporterConfiguration : exporterConfigurations) {
      String name = exporterConfiguration.getStringValue(LOGGING_EXPORTER_NAME_KEY);
      if (multi && name == null) {
        throw new IllegalArgumentException(NAME_REQUIRED_MESSAGE);
      }
      // Null names are never added to the set, so repeats are only detected among named exporters.
      // Set.add returns false on the second occurrence, and names are compared case-sensitively by
      // equals.
      if (name != null && !seenNames.add(name)) {
        throw new IllegalArgumentException(String.format(DUPLICATE_NAME_MESSAGE, name));
      }
    }
  }
}
