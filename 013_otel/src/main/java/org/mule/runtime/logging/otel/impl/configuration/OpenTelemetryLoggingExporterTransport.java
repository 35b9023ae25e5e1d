/*
 * Maps each OTLP transport to a method that builds a LogRecordExporter from an observability
 * signal configuration. Both builder methods read the same keys in the same order. These are
 * endpoint, timeout in milliseconds, retry policy, health meter provider, optional compression,
 * headers and, when TLS is enabled, certificates. Certificates go through a rotation configurator
 * tied to one rotation manager, created when the enum class initializes and shared by every
 * exporter built here. Callers pick a constant and call its configurator; the two constants differ
 * only in which OpenTelemetry builder they use.
 */
package org.mule.runtime.logging.otel.impl.configuration;

import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BACKOFF_MAX_ATTEMPTS;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BACKOFF_MULTIPLIER;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_COMPRESSION_TYPE;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_ENDPOINT;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_HEADERS;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_INITIAL_BACKOFF;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_MAX_BACKOFF;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TIMEOUT;
import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TLS_ENABLED;

import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter;
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporterBuilder;
import io.opentelemetry.exporter.otlp.logs.OtlpGrpcLogRecordExporter;
import io.opentelemetry.exporter.otlp.logs.OtlpGrpcLogRecordExporterBuilder;
import io.opentelemetry.sdk.common.export.RetryPolicy;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator.TlsConfigurationMapper;
import org.mule.runtime.module.observability.configuration.tls.PrefixedTlsConfigurationMapper;
import org.mule.runtime.module.observability.internal.configuration.file.ObservabilityConfigurationFileWatcher;
import org.mule.runtime.module.observability.internal.configuration.tls.FileBasedCertificateRotationManager;
import org.mule.runtime.module.observability.internal.configuration.tls.RotatingObservabilitySignalExporterConfigurator;

/**
 * The OTLP transports a logging exporter can use, named as the {@code mule.openTelemetry.logging.exporter.type} values.
 */
public enum OpenTelemetryLoggingExporterTransport {

  /**
   * Each constant holds a method reference, so its configurator runs the matching builder method.
   * A new transport needs a new constant and its own builder method.
   */
  GRPC(OpenTelemetryLoggingExporterTransport::grpcExporter), HTTP(OpenTelemetryLoggingExporterTransport::httpExporter);

  /**
   * Builds the exporter of one logging exporter configuration.
   */
  @FunctionalInterface
  public interface LoggingExporterConfigurator {

    /**
     * Declared to throw Exception, so the builder methods can pass on whatever their configuration
     * steps throw, and callers must handle it.
     */
    LogRecordExporter configureExporter(ObservabilitySignalConfiguration configuration, MeterProvider healthMeterProvider)
        throws Exception;
  }

  /**
   * Certificates of the logging exporters rotate through the container's shared file watcher.
   */
  private static final FileBasedCertificateRotationManager CERTIFICATE_ROTATION_MANAGER =
      new FileBasedCertificateRotationManager(ObservabilityConfigurationFileWatcher.shared());

  /**
   * Resolves TLS settings under the logging exporter prefix. It is shared by both transports and
   * by every exporter they build.
   */
  private static final TlsConfigurationMapper TLS_KEYS = new PrefixedTlsConfigurationMapper(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER);

  /**
   * The builder method chosen by the constant, set once by the enum constructor.
   */
  private final LoggingExporterConfigurator loggingExporterConfigurator;

  OpenTelemetryLoggingExporterTransport(LoggingExporterConfigurator loggingExporterConfigurator) {
    this.loggingExporterConfigurator = loggingExporterConfigurator;
  }

  public LoggingExporterConfigurator getLoggingExporterConfigurator() {
    return loggingExporterConfigurator;
  }

  private static LogRecordExporter grpcExporter(ObservabilitySignalConfiguration configuration, MeterProvider healthMeterProvider)
      throws Exception {
    // The timeout is taken as milliseconds, so a configured 10000 means ten seconds. The health
    // meter provider receives the exporter's own metrics.
    OtlpGrpcLogRecordExporterBuilder builder = OtlpGrpcLogRecordExporter.builder()
        .setEndpoint(configuration.getStringValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_ENDPOINT))
        .setTimeout(configuration.getLongValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TIMEOUT), TimeUnit.MILLISECONDS)
        .setRetryPolicy(retryPolicy(configuration))
        .setMeterProvider(healthMeterProvider);
    String compression = configuration.getStringValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_COMPRESSION_TYPE);
    // With no compression configured, the builder keeps its own default.
    if (compression != null) {
      builder.setCompression(compression);
    }
    // Each parsed header is added to the exporter's requests; an empty result adds none.
    configuration.getKeyValues(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_HEADERS, KeyValueParser.KeyValueType.HTTP_HEADERS)
        .forEach(builder::addHeader);
    if (configuration.getBooleanValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TLS_ENABLED)) {
      // TLS setup is skipped entirely when the flag is false, and the rotation configurator is
      // only created when it is true.
      RotatingObservabilitySignalExporterConfigurator.forConfiguration(configuration, CERTIFICATE_ROTATION_MANAGER)
          .configureTlsCertificates(TLS_KEYS, (ca, certificate, key) -> {
            // The callback sets only what it is given. A null CA leaves the builder's trust
            // settings alone, and the client key and certificate are set only when a certificate
            // is present.
            if (ca != null) {
              builder.setTrustedCertificates(ca);
            }
            if (certificate != null) {
              builder.setClientTls(key, certificate);
            }
          }, builder::setSslContext);
    }
    return builder.build();
  }

  private static LogRecordExporter httpExporter(ObservabilitySignalConfiguration configuration, MeterProvider healthMeterProvider)
      throws Exception {
    // Mirrors grpcExporter key for key with the HTTP OTLP builder. A key added to one builder
    // method is not read by the other transport until it is added there too.
    OtlpHttpLogRecordExporterBuilder builder = OtlpHttpLogRecordExporter.builder()
        .setEndpoint(configuration.getStringValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_ENDPOINT))
        .setTimeout(configuration.getLongValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TIMEOUT), TimeUnit.MILLISECONDS)
        .setRetryPolicy(retryPolicy(configuration))
        .setMeterProvider(healthMeterProvider);
    String compression = configuration.getStringValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_COMPRESSION_TYPE);
    if (compression != null) {
      builder.setCompression(compression);
    }
    configuration.getKeyValues(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_HEADERS, KeyValueParser.KeyValueType.HTTP_HEADERS)
        .forEach(builder::addHeader);
    if (configuration.getBooleanValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TLS_ENABLED)) {
      // Uses the same shared rotation manager and TLS keys as the gRPC path.
      RotatingObservabilitySignalExporterConfigurator.forConfiguration(configuration, CERTIFICATE_ROTATION_MANAGER)
          .configureTlsCertificates(TLS_KEYS, (ca, certificate, key) -> {
            if (ca != null) {
              builder.setTrustedCertificates(ca);
            }
            if (certificate != null) {
              builder.setClientTls(key, certificate);
            }
          }, builder::setSslContext);
    }
    return builder.build();
  }

  /**
   * Backoffs are in seconds.
   */
  private static RetryPolicy retryPolicy(ObservabilitySignalConfiguration configuration) {
    // Each backoff is a double number of seconds, multiplied by 1000 and truncated to whole
    // milliseconds. An initial backoff of 0.5 becomes 500 ms and a max backoff of 2.25 becomes
    // 2250 ms, while any fraction of a millisecond is lost. Max attempts and the multiplier pass
    // through unchanged.
    return RetryPolicy.builder()
        .setMaxAttempts(configuration.getIntValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BACKOFF_MAX_ATTEMPTS))
        .setInitialBackoff(Duration.ofMillis((long) (configuration
            .getDoubleValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_INITIAL_BACKOFF) * 1000)))
        .setMaxBackoff(Duration.ofMillis((long) (configuration.getDoubleValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_MAX_BACKOFF)
            * 1000)))
        .setBackoffMultiplier(configuration.getDoubleValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BACKOFF_MULTIPLIER))
        .build();
  }
}
