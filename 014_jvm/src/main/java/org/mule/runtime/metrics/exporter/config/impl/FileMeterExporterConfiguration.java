package org.mule.runtime.metrics.exporter.config.impl;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.AbstractFileObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfigurationFileFinder;
import org.mule.runtime.module.observability.internal.configuration.file.ObservabilityConfigurationFileWatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The meter exporter configuration read from {@code meter-exporter.conf} (in the directory named by
 * {@code mule.openTelemetry.meter.exporter.configurationFilePath}, else the container's {@code conf} directory), or from
 * system properties when there is no such file. A change of the file, seen by the shared configuration file watcher,
 * reloads it and runs the registered change actions.
 */
public class FileMeterExporterConfiguration extends AbstractFileObservabilitySignalConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileMeterExporterConfiguration.class);

  public static final String MULE_OPEN_TELEMETRY_METER_EXPORTER = "mule.openTelemetry.meter.exporter";
  public static final String MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_PATH =
      MULE_OPEN_TELEMETRY_METER_EXPORTER + ".configurationFilePath";
  public static final String MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_NAME =
      MULE_OPEN_TELEMETRY_METER_EXPORTER + ".configurationFileName";
  public static final String MULE_OPEN_TELEMETRY_METER_DEFAULT_CONFIGURATION_FILE_NAME = "meter-exporter.conf";

  private final String artifactName;

  public FileMeterExporterConfiguration(ObservabilitySignalConfigurationFileFinder artifactResourceFinder,
                                        DeployableArtifactDescriptor deployableArtifactDescriptor) {
    super(artifactResourceFinder, deployableArtifactDescriptor);
    this.artifactName = deployableArtifactDescriptor != null ? deployableArtifactDescriptor.getName() : "mule-runtime";
  }

  @Override
  public void doOnConfigurationChanged(Runnable doOnConfigurationChanged) {
    // Reading a value loads the configuration, so the file is known.
    getStringValue(MULE_OPEN_TELEMETRY_METER_EXPORTER + ".enabled");
    File configurationFile = getConfigurationFile();
    if (configurationFile == null) {
      return;
    }
    ObservabilityConfigurationFileWatcher.shared()
        .register("meter-exporter-configuration:" + artifactName, List.of(configurationFile), () -> {
          initialise();
          doOnConfigurationChanged.run();
        });
  }

  @Override
  protected void onConfigurationFileNotFound() {
    LOGGER.debug("No meter exporter configuration file found {}; system properties are used.",
                 getConfigurationFileLocations());
  }

  @Override
  protected void onConfigurationFileLoadError(Exception configurationException, File configurationFile) {
    LOGGER.warn("Could not load the meter exporter configuration file {}; system properties are used.",
                configurationFile, configurationException);
  }

  @Override
  protected String getSignalConfigurationFileName() {
    return System.getProperty(MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_NAME,
                              MULE_OPEN_TELEMETRY_METER_DEFAULT_CONFIGURATION_FILE_NAME);
  }

  @Override
  protected Path getSignalConfigurationFileDirectoryPath() {
    String path = System.getProperty(MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_PATH);
    return path != null ? Path.of(path) : Path.of(System.getProperty("mule.home", "."), "conf");
  }

  /**
   * The resource settings describe the artifact, so their placeholders may use its deployment properties.
   */
  @Override
  protected boolean isArtifactLevelProperty(String configurationKey) {
    return configurationKey.startsWith(MULE_OPEN_TELEMETRY_METER_EXPORTER + ".resource.");
  }
}
