package org.mule.runtime.logging.otel.impl.configuration;

import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfigurationFileFinder;

/**
 * Builds the logging exporter configuration of an artifact, or of the container.
 */
public final class OpenTelemetryLoggingConfigurationFactory {

  private OpenTelemetryLoggingConfigurationFactory() {}

  /**
   * @param deployableArtifactDescriptor the artifact, or null for the container.
   * @param fileFinder                   finds the configuration file among the artifact's resources.
   * @return the file (or system property) configuration with the logging exporter defaults.
   */
  public static ObservabilitySignalConfiguration getLoggingExportConfiguration(DeployableArtifactDescriptor deployableArtifactDescriptor,
                                                                               ObservabilitySignalConfigurationFileFinder fileFinder) {
    return new OpenTelemetryAutoConfigurableLoggingConfiguration(new FileLoggingExporterConfiguration(fileFinder,
                                                                                                      deployableArtifactDescriptor));
  }
}
