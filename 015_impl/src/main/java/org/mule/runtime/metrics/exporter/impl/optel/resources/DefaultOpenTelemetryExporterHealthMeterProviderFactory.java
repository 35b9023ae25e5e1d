package org.mule.runtime.metrics.exporter.impl.optel.resources;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.sdk.resources.Resource;

import java.util.Collections;
import java.util.List;

import org.mule.runtime.metrics.exporter.impl.pipeline.OtelPipelineConfigurer;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

/**
 * Builds the {@link MeterProvider} an exporter reports its health metrics to: the meter exporters of the meter
 * configuration, or a no-op provider when metrics export is not enabled.
 */
public final class DefaultOpenTelemetryExporterHealthMeterProviderFactory {

  private static final String METER_EXPORTER_ENABLED = "mule.openTelemetry.meter.exporter.enabled";
  private static final String METER_EXPORTERS = "mule.openTelemetry.meter.exporter.exporters";
  private static final AttributeKey<String> EXPORTER_NAME = AttributeKey.stringKey("exporter.name");

  private DefaultOpenTelemetryExporterHealthMeterProviderFactory() {}

  /**
   * @param resource                   the resource of the exporter whose health is reported.
   * @param meterExporterConfiguration the meter exporter configuration, may be null.
   * @param exporterName               the {@code exporter.name} the health metrics carry.
   * @return an {@code SdkMeterProvider} when metrics export is enabled, else a no-op provider.
   */
  public static MeterProvider createExporterHealthMeterProvider(Resource resource,
                                                                ObservabilitySignalConfiguration meterExporterConfiguration,
                                                                String exporterName) {
    if (meterExporterConfiguration == null || !meterExporterConfiguration.getBooleanValue(METER_EXPORTER_ENABLED)) {
      return MeterProvider.noop();
    }
    List<ObservabilitySignalConfiguration> scopes = meterExporterConfiguration.hasConfigurationScopes(METER_EXPORTERS)
        ? meterExporterConfiguration.getConfigurationScopes(METER_EXPORTERS)
        : Collections.singletonList(meterExporterConfiguration);
    Resource healthResource = resource.merge(Resource.create(Attributes.of(EXPORTER_NAME, exporterName)));
    return new OtelPipelineConfigurer(healthResource, MeterProvider.noop()).build(scopes).getMeterProvider();
  }
}
