/*
 * Builds the container's logging exporter configuration by passing a null first argument and the
 * container configuration file finder to the logging configuration factory, and defines the
 * exporter list, name and enrichment rule keys.
 */
package org.mule.runtime.logging.otel.api.configuration;

import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER;

import org.mule.runtime.logging.otel.impl.configuration.OpenTelemetryLoggingConfigurationFactory;
import org.mule.runtime.module.observability.configuration.ContainerObservabilitySignalConfigurationFileFinder;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

/**
 * Contains utility methods to abstract access to configuration variables used by Open Telemetry Logging Exporter.
 */
public final class OpenTelemetryLoggingExporterConfigurationProvider {

  /**
   * When present, this key must hold a sequence of exporter objects; the resolver rejects a scalar
   * here and falls back to a single exporter only when the key is absent.
   */
  public static final String LOGGING_EXPORTERS_KEY = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".exporters";
  /**
   * Required on every exporter once two or more are declared, and duplicate names fail resolution.
   */
  public static final String LOGGING_EXPORTER_NAME_KEY = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".name";
  public static final String LOGGING_EXPORTER_ENRICHMENT_RULES_KEY = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".enrichmentRules";

  private OpenTelemetryLoggingExporterConfigurationProvider() {
    // static utility class
  }

  public static ObservabilitySignalConfiguration getContainerLoggingExporterConfiguration() {
    return OpenTelemetryLoggingConfigurationFactory.getLoggingExportConfiguration(null,
                                                                                  ContainerObservabilitySignalConfigurationFileFinder.CONTAINER_CONFIGURATION_FILE_FINDER_INSTANCE);
  }
}
