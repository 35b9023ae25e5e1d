/*
 * Contract for obtaining a MeterProvider either from an already loaded signal configuration or
 * from a configuration file path.
 */
package org.mule.runtime.module.observability.otel;

import io.opentelemetry.api.metrics.MeterProvider;

import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

public interface OpenTelemetryMeterProviderFactory {

  public MeterProvider getMeterProvider(ObservabilitySignalConfiguration configuration);

  public MeterProvider getMeterProvider(String configurationFilePath);

}
