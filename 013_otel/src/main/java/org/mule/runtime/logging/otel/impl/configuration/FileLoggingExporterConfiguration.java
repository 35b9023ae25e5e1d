/*
 * Supplies the logging exporter's answers to the file-based observability configuration base.
 * These are the file name to look for, the directory that holds it, what to log when the file is
 * missing or cannot be loaded, and which keys resolve against the artifact. The name and directory
 * are read from system properties on every call, each with a fallback. Changing those properties
 * therefore changes where later lookups look.
 */
package org.mule.runtime.logging.otel.impl.configuration;

import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_CONFIGURATION_FILE_NAME;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_CONFIGURATION_FILE_PATH;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_DEFAULT_CONFIGURATION_FILE_NAME;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER;

import java.io.File;
import java.nio.file.Path;

import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.AbstractFileObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfigurationFileFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logging exporter configuration read from {@code logging-exporter.conf} (in the directory named by
 * {@code mule.openTelemetry.logging.exporter.configurationFilePath}, else the container's {@code conf} directory), or
 * from system properties when there is no such file.
 */
public class FileLoggingExporterConfiguration extends AbstractFileObservabilitySignalConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileLoggingExporterConfiguration.class);

  public FileLoggingExporterConfiguration(ObservabilitySignalConfigurationFileFinder artifactResourceFinder,
                                          DeployableArtifactDescriptor deployableArtifactDescriptor) {
    super(artifactResourceFinder, deployableArtifactDescriptor);
  }

  @Override
  protected void onConfigurationFileNotFound() {
    // Debug level only, because a missing file just means system properties are used instead.
    LOGGER.debug("No logging exporter configuration file found {}; system properties are used.",
                 getConfigurationFileLocations());
  }

  @Override
  protected void onConfigurationFileLoadError(Exception configurationException, File configurationFile) {
    // The exception is the last argument and has no placeholder of its own, so SLF4J logs its
    // stack trace along with the message.
    LOGGER.warn("Could not load the logging exporter configuration file {}; system properties are used.",
                configurationFile, configurationException);
  }

  @Override
  protected String getSignalConfigurationFileName() {
    // The file-name system property, when set, replaces the default name.
    return System.getProperty(MULE_OPEN_TELEMETRY_LOGGING_CONFIGURATION_FILE_NAME,
                              MULE_OPEN_TELEMETRY_LOGGING_DEFAULT_CONFIGURATION_FILE_NAME);
  }

  @Override
  protected Path getSignalConfigurationFileDirectoryPath() {
    String path = System.getProperty(MULE_OPEN_TELEMETRY_LOGGING_CONFIGURATION_FILE_PATH);
    // Without the path property, the directory is conf under mule.home, or conf under the working
    // directory when mule.home is unset. For example, mule.home=/opt/mule gives /opt/mule/conf.
    return path != null ? Path.of(path) : Path.of(System.getProperty("mule.home", "."), "conf");
  }

  /**
   * The resource settings describe the artifact, so their placeholders may use its deployment properties.
   */
  @Override
  protected boolean isArtifactLevelProperty(String configurationKey) {
    // A key qualifies only when it starts with the exporter prefix followed by ".resource.". The
    // prefix plus ".resource.service.name" qualifies, while the prefix plus ".endpoint" does not.
    return configurationKey.startsWith(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".resource.");
  }
}
