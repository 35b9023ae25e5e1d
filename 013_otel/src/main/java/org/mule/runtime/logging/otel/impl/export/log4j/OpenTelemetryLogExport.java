package org.mule.runtime.logging.otel.impl.export.log4j;

import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_LEVEL;

import io.opentelemetry.instrumentation.log4j.appender.v2_17.OpenTelemetryAppender;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.mule.runtime.logging.otel.impl.OpenTelemetryLoggingSDKFactory;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

/**
 * Starts and stops the export of log4j's log events over OpenTelemetry: a {@link MuleOpenTelemetryAppender} around the
 * OpenTelemetry log4j appender (the logging context travels as attributes), with the SDK built from the logging exporter
 * configuration, on the root logger.
 */
public final class OpenTelemetryLogExport {

  public static final String APPENDER_NAME = "open-telemetry-logging";

  private OpenTelemetryLogExport() {}

  /**
   * @param deployableArtifactDescriptor the artifact whose logs are exported, null for the container.
   * @param loggingExportConfiguration   the logging exporter configuration.
   * @param meterExporterConfiguration   where the exporters report their health, may be null.
   * @return the started appender, attached to the root logger of the current log4j context.
   */
  public static MuleOpenTelemetryAppender start(DeployableArtifactDescriptor deployableArtifactDescriptor,
                                                ObservabilitySignalConfiguration loggingExportConfiguration,
                                                ObservabilitySignalConfiguration meterExporterConfiguration) {
    OpenTelemetryAppender delegate = OpenTelemetryAppender.builder().setName(APPENDER_NAME).setCaptureContextDataAttributes("*").build();
    MuleOpenTelemetryAppender appender = MuleOpenTelemetryAppender.builder(delegate)
        .withOpenTelemetryLoggingSdkProvider(() -> OpenTelemetryLoggingSDKFactory
            .getOpenTelemetryLoggingSDK(deployableArtifactDescriptor, loggingExportConfiguration, meterExporterConfiguration))
        .build();
    appender.setLevel(Level.toLevel(loggingExportConfiguration.getStringValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_LEVEL),
                                    Level.INFO));
    appender.start();
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    Configuration configuration = context.getConfiguration();
    configuration.addAppender(appender);
    configuration.getRootLogger().addAppender(appender, null, null);
    context.updateLoggers();
    return appender;
  }

  /**
   * Detaches the appender from the root logger and stops it, which shuts its SDK down.
   */
  public static void stop(MuleOpenTelemetryAppender appender) {
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    context.getConfiguration().getRootLogger().removeAppender(appender.getName());
    context.getConfiguration().getAppenders().remove(appender.getName());
    context.updateLoggers();
    appender.stop();
  }
}
