/*
 * Turns one exporter scope of the meter exporter configuration into an OTLP metric exporter.
 * createMetricExporter reads all the settings first, including the histogram aggregation, then
 * builds a gRPC or an HTTP exporter with the same settings. TLS is applied only when tls.enabled
 * is true, through a configurator built around the rotation manager passed in. Any build failure
 * is rethrown as a MeterExporterConfiguratorException, and a type other than GRPC or HTTP ends in
 * the same exception. The two-argument overload uses one rotation manager for the whole class,
 * which watches files through the shared configuration file watcher.
 */
package org.mule.runtime.metrics.exporter.impl.config;

import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporterBuilder;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporterBuilder;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.export.DefaultAggregationSelector;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.metrics.exporter.impl.optel.resources.MeterExporterConfiguratorException;
import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator.TlsCertificatesConfigurer;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator.TlsConfigurationMapper;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator.TlsSslContextConfigurer;
import org.mule.runtime.module.observability.configuration.tls.PrefixedTlsConfigurationMapper;
import org.mule.runtime.module.observability.internal.configuration.file.ObservabilityConfigurationFileWatcher;
import org.mule.runtime.module.observability.internal.configuration.tls.CertificateRotationManager;
import org.mule.runtime.module.observability.internal.configuration.tls.FileBasedCertificateRotationManager;
import org.mule.runtime.module.observability.internal.configuration.tls.RotatingObservabilitySignalExporterConfigurator;

/**
 * Builds the OTLP metric exporter (the transport) of one meter exporter configuration: {@code type} GRPC or HTTP, endpoint,
 * compression, headers, timeout, TLS, aggregation temporality and the default histogram aggregation.
 */
public final class OpenTelemetryMeterExporterTransport {

  private static final String PREFIX = "mule.openTelemetry.meter.exporter";
  private static final String HISTOGRAM_EXPLICIT = "EXPLICIT_BUCKET_HISTOGRAM";
  private static final String HISTOGRAM_BASE2_EXPONENTIAL = "BASE2_EXPONENTIAL_BUCKET_HISTOGRAM";

  private static final TlsConfigurationMapper TLS_KEYS = new PrefixedTlsConfigurationMapper(PREFIX);

  /**
   * Created when the class loads and used by every exporter built through the two-argument
   * overload.
   */
  private static final CertificateRotationManager CERTIFICATE_ROTATION_MANAGER =
      new FileBasedCertificateRotationManager(ObservabilityConfigurationFileWatcher.shared());

  private OpenTelemetryMeterExporterTransport() {}

  public static MetricExporter createMetricExporter(ObservabilitySignalConfiguration configuration,
                                                    MeterProvider healthMeterProvider) {
    return createMetricExporter(configuration, healthMeterProvider, CERTIFICATE_ROTATION_MANAGER);
  }

  /**
   * @throws MeterExporterConfiguratorException when the type, temporality, histogram aggregation or TLS material is wrong.
   */
  public static MetricExporter createMetricExporter(ObservabilitySignalConfiguration configuration,
                                                    MeterProvider healthMeterProvider,
                                                    CertificateRotationManager certificateRotationManager) {
    // Compared case-sensitively below, so only GRPC and HTTP exactly select a transport.
    String type = configuration.getStringValue(PREFIX + ".type");
    String endpoint = configuration.getStringValue(PREFIX + ".endpoint");
    // Applied in milliseconds to both builders.
    long timeoutMillis = configuration.getLongValue(PREFIX + ".timeout");
    String compression = configuration.getStringValue(PREFIX + ".compression");
    Map<String, String> headers = configuration.getKeyValues(PREFIX + ".headers", KeyValueParser.KeyValueType.HTTP_HEADERS);
    // Resolved before the try block, so an unsupported histogram value throws its own
    // MeterExporterConfiguratorException rather than passing through the wrapping catch.
    DefaultAggregationSelector aggregationSelector = histogramAggregation(configuration.getStringValue(PREFIX
        + ".histogram.aggregation"));
    // A new configurator is built for each exporter, from this configuration and the given
    // rotation manager.
    ObservabilitySignalExporterConfigurator configurator =
        RotatingObservabilitySignalExporterConfigurator.forConfiguration(configuration, certificateRotationManager);
    try {
      if ("GRPC".equals(type)) {
        OtlpGrpcMetricExporterBuilder builder = OtlpGrpcMetricExporter.builder().setEndpoint(endpoint)
            .setTimeout(timeoutMillis, TimeUnit.MILLISECONDS).setMeterProvider(healthMeterProvider)
            .setAggregationTemporalitySelector(MeterExporterAggregationTemporality
                .resolveSelector(configuration.getStringValue(PREFIX + ".aggregationTemporality")))
            .setDefaultAggregationSelector(aggregationSelector);
        // A null compression leaves the builder's default in place.
        if (compression != null) {
          builder.setCompression(compression);
        }
        headers.forEach(builder::addHeader);
        // Trusted certificates are set only when a CA is given, and client TLS (key plus
        // certificate) only when a certificate is given. The other callback hands a ready SSL
        // context to setSslContext.
        configureTls(configuration, configurator, (ca, certificate, key) -> {
          if (ca != null) {
            builder.setTrustedCertificates(ca);
          }
          if (certificate != null) {
            builder.setClientTls(key, certificate);
          }
        }, builder::setSslContext);
        return builder.build();
      } else if ("HTTP".equals(type)) {
        // Mirrors the gRPC branch. The HTTP exporter posts to the endpoint URL exactly as given,
        // which is why the HTTP default includes the /v1/metrics path.
        OtlpHttpMetricExporterBuilder builder = OtlpHttpMetricExporter.builder().setEndpoint(endpoint)
            .setTimeout(timeoutMillis, TimeUnit.MILLISECONDS).setMeterProvider(healthMeterProvider)
            .setAggregationTemporalitySelector(MeterExporterAggregationTemporality
                .resolveSelector(configuration.getStringValue(PREFIX + ".aggregationTemporality")))
            .setDefaultAggregationSelector(aggregationSelector);
        if (compression != null) {
          builder.setCompression(compression);
        }
        headers.forEach(builder::addHeader);
        configureTls(configuration, configurator, (ca, certificate, key) -> {
          if (ca != null) {
            builder.setTrustedCertificates(ca);
          }
          if (certificate != null) {
            builder.setClientTls(key, certificate);
          }
        }, builder::setSslContext);
        return builder.build();
      }
    } catch (MeterExporterConfiguratorException e) {
      // Already of the declared type, so it is rethrown as it is rather than wrapped again by the
      // next catch.
      throw e;
    } catch (Exception e) {
      // Builder errors, such as a malformed endpoint or unreadable TLS material, end up here with
      // their cause kept.
      throw new MeterExporterConfiguratorException("The meter exporter could not be configured: " + e.getMessage(), e);
    }
    // Reached only when the type is neither GRPC nor HTTP, including when it is null.
    throw new MeterExporterConfiguratorException("Unsupported meter exporter type: '" + type + "'. Supported values are: GRPC, HTTP",
                                                 null);
  }

  private static void configureTls(ObservabilitySignalConfiguration configuration,
                                   ObservabilitySignalExporterConfigurator configurator,
                                   TlsCertificatesConfigurer certificatesConfigurer,
                                   TlsSslContextConfigurer sslContextConfigurer)
      throws Exception {
    // The TLS settings are ignored unless tls.enabled is true.
    if (configuration.getBooleanValue(PREFIX + ".tls.enabled")) {
      configurator.configureTlsCertificates(TLS_KEYS, certificatesConfigurer, sslContextConfigurer);
    }
  }

  private static DefaultAggregationSelector histogramAggregation(String value) {
    // The value is trimmed and upper-cased, so " base2_exponential_bucket_histogram " selects the
    // exponential aggregation. Null or the explicit value keeps the SDK default for every
    // instrument.
    if (value == null || HISTOGRAM_EXPLICIT.equals(value.trim().toUpperCase(Locale.ROOT))) {
      return DefaultAggregationSelector.getDefault();
    }
    if (HISTOGRAM_BASE2_EXPONENTIAL.equals(value.trim().toUpperCase(Locale.ROOT))) {
      // Only histogram instruments switch to base-2 exponential buckets; every other instrument
      // type keeps its default aggregation.
      return DefaultAggregationSelector.getDefault().with(InstrumentType.HISTOGRAM, Aggregation.base2ExponentialBucketHistogram());
    }
    // Any other value, such as EXPONENTIAL, makes the whole exporter build fail.
    throw new MeterExporterConfiguratorException("Unsupported histogram aggregation: '" + value + "'. Supported values are: "
        + HISTOGRAM_EXPLICIT + ", " + HISTOGRAM_BASE2_EXPONENTIAL, null);
  }
}
