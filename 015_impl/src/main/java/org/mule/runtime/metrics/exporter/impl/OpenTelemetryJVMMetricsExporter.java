/*
 * Runs the JVM runtime-metrics instrumentation against a metrics pipeline built from the meter
 * exporter configuration. start builds the resource and the pipeline from the configured exporter
 * scopes, and attaches RuntimeMetrics to the pipeline's meter provider when jvmMetrics is enabled.
 * It also registers reload as the configuration-change action, once per instance. reload gives the
 * running pipeline the current scopes and a factory for new transports. stop shuts the pipeline
 * down and closes the instrumentation, and dispose additionally releases the certificate manager
 * and the configuration. Every public method is synchronized on the instance, so reload never runs
 * against a pipeline that stop is tearing down.
 */
package org.mule.runtime.metrics.exporter.impl;

import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.instrumentation.runtimemetrics.java17.RuntimeMetrics;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;

import java.util.Collections;
import java.util.List;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.metrics.exporter.impl.config.OpenTelemetryMeterExporterTransport;
import org.mule.runtime.metrics.exporter.impl.pipeline.OtelMetricsPipeline;
import org.mule.runtime.metrics.exporter.impl.pipeline.OtelPipelineConfigurer;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.internal.configuration.tls.FileBasedCertificateRotationManager;
import org.mule.runtime.module.observability.otel.OpenTelemetryResourceAttributesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the container's JVM metrics (memory, garbage collection, threads, classes, CPU) through the metrics pipeline
 * built from the container meter exporter configuration. A change of that configuration swaps the exporters' transports.
 */
public class OpenTelemetryJVMMetricsExporter implements Startable, Stoppable, Disposable {

  private static final Logger LOGGER = LoggerFactory.getLogger(OpenTelemetryJVMMetricsExporter.class);

  private static final String PREFIX = "mule.openTelemetry.meter.exporter";
  private static final String EXPORTERS_KEY = PREFIX + ".exporters";

  private final ObservabilitySignalConfiguration configuration;
  private final FileBasedCertificateRotationManager certificateRotationManager;
  /**
   * Null while stopped or disabled, which makes it the started flag as well: a second start does
   * nothing.
   */
  private OtelMetricsPipeline pipeline;
  private RuntimeMetrics runtimeMetrics;
  /**
   * Set once and never cleared, so a start after a stop does not register reload with the
   * configuration a second time.
   */
  private boolean listening;

  public OpenTelemetryJVMMetricsExporter(ObservabilitySignalConfiguration configuration,
                                         FileBasedCertificateRotationManager certificateRotationManager) {
    this.configuration = configuration;
    this.certificateRotationManager = certificateRotationManager;
  }

  /**
   * Builds the pipeline and registers the JVM instruments, when the meter exporter is enabled.
   */
  @Override
  public synchronized void start() {
    // When the exporter is disabled, pipeline stays null, and reload and stop then do nothing to
    // it.
    if (pipeline != null || !configuration.getBooleanValue(PREFIX + ".enabled")) {
      return;
    }
    // Merges the SDK's default resource with the configured service name, namespace, container
    // instance id and extra attributes. In Resource.merge the argument's values win, so configured
    // keys override default keys with the same name.
    Resource resource = Resource.getDefault().merge(Resource.create(OpenTelemetryResourceAttributesFactory
        .buildResourceAttributes(configuration.getStringValue(PREFIX + ".resource.service.name"),
                                 OpenTelemetryResourceAttributesFactory.resolveServiceNamespace(configuration,
                                                                                                PREFIX + ".resource.service.namespace"),
                                 OpenTelemetryResourceAttributesFactory.resolveContainerServiceInstanceId(), null, configuration,
                                 PREFIX + ".resource.attributes", PREFIX + ".resource.includeAnypointMetadata")));
    pipeline = new OtelPipelineConfigurer(resource, MeterProvider.noop()).build(scopes());
    if (configuration.getBooleanValue(PREFIX + ".jvmMetrics.enabled")) {
      // The OpenTelemetrySdk built here only carries the pipeline's meter provider to the
      // instrumentation, and disableAllFeatures switches off its optional features.
      runtimeMetrics = RuntimeMetrics.builder(OpenTelemetrySdk.builder().setMeterProvider(pipeline.getMeterProvider()).build())
          .disableAllFeatures().build();
    }
    if (!listening) {
      listening = true;
      // The action runs on every configuration change from then on; while pipeline is null it
      // returns at once.
      configuration.doOnConfigurationChanged(this::reload);
    }
  }

  private List<ObservabilitySignalConfiguration> scopes() {
    // With no exporters array, the whole configuration acts as the single exporter scope.
    return configuration.hasConfigurationScopes(EXPORTERS_KEY) ? configuration.getConfigurationScopes(EXPORTERS_KEY)
        : Collections.singletonList(configuration);
  }

  /**
   * Swaps the transports of the running exporters for ones built from the current configuration.
   */
  public synchronized void reload() {
    // A change seen while stopped or disabled is ignored, and the next start reads the
    // configuration afresh.
    if (pipeline == null) {
      return;
    }
    LOGGER.info("The meter exporter configuration changed; reloading the JVM metrics exporters.");
    // The new transports use this exporter's own certificate rotation manager and a no-op meter
    // provider as their health meter provider, so they report no health metrics.
    pipeline.reload(scopes(), scope -> OpenTelemetryMeterExporterTransport.createMetricExporter(scope, MeterProvider.noop(),
                                                                                               certificateRotationManager));
  }

  /**
   * Exports what was measured and shuts the pipeline down.
   */
  @Override
  public synchronized void stop() {
    if (pipeline != null) {
      pipeline.shutdown();
      pipeline = null;
    }
    if (runtimeMetrics != null) {
      runtimeMetrics.close();
      runtimeMetrics = null;
    }
  }

  @Override
  public synchronized void dispose() {
    // Stopping first ensures no running exporter is left holding the certificate manager after it
    // is disposed.
    stop();
    certificateRotationManager.dispose();
    LifecycleUtils.disposeIfNeeded(configuration, LOGGER);
  }

  /**
   * The running pipeline, null while stopped.
   */
  public synchronized OtelMetricsPipeline getPipeline() {
    return pipeline;
  }
}
