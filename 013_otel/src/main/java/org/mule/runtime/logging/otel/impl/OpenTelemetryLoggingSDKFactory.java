/*
 * Builds an OpenTelemetry SDK whose logger provider exports log records, with health metrics for
 * the exporters when they are enabled. getOpenTelemetryLoggingSDK first derives a Resource that
 * describes either a deployed artifact or the container. It then either routes every record to one
 * shared sniffed exporter, or registers one log record processor per resolved exporter
 * configuration through addExporter. Each enabled exporter goes through getLogRecordProcessor:
 * batch size validation, transport exporter creation, optional enrichment wrapping, then a
 * blocking batch processor. Health MeterProviders and processors built along the way are tracked
 * in lists, so a failing build can shut them down before the exception propagates.
 */
package org.mule.runtime.logging.otel.impl;

import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.OpenTelemetrySdkBuilder;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.SdkLoggerProviderBuilder;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.resources.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.mule.runtime.logging.otel.impl.configuration.LogRecordExporterConfiguratorException;
import org.mule.runtime.logging.otel.impl.configuration.OpenTelemetryAutoConfigurableLoggingConfiguration;
import org.mule.runtime.logging.otel.impl.configuration.OpenTelemetryLoggingExporterBackpressureStrategy;
import org.mule.runtime.logging.otel.impl.configuration.OpenTelemetryLoggingExporterTransport;
import org.mule.runtime.logging.otel.impl.export.batch.BlockingBatchLogRecordProcessor;
import org.mule.runtime.logging.otel.impl.export.batch.BlockingBatchLogRecordProcessorBuilder;
import org.mule.runtime.logging.otel.impl.export.sniffer.ExportedLogRecordSniffer;
import org.mule.runtime.logging.otel.impl.export.sniffer.SniffedLogRecordExporter;
import org.mule.runtime.logging.otel.impl.pipeline.EnrichingLogRecordExporter;
import org.mule.runtime.logging.otel.impl.pipeline.HealthMeterProviderShutdownLogRecordProcessor;
import org.mule.runtime.logging.otel.impl.pipeline.NoOpLogRecordExporter;
import org.mule.runtime.metrics.exporter.impl.optel.resources.DefaultOpenTelemetryExporterHealthMeterProviderFactory;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.enrichment.EnrichmentRule;
import org.mule.runtime.module.observability.configuration.enrichment.EnrichmentRules;
import org.mule.runtime.module.observability.otel.EnrichmentEngine;
import org.mule.runtime.module.observability.otel.OpenTelemetryExporterHealthUtils;
import org.mule.runtime.module.observability.otel.OpenTelemetryResourceAttributesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create open-telemetry sdk objects.
 */
public class OpenTelemetryLoggingSDKFactory {

  /**
   * Used for build warnings, and also handed to the enrichment engine and the resource attribute
   * helpers.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenTelemetryLoggingSDKFactory.class);

  /**
   * Service name for container logs when none is configured, and also the last fallback passed
   * when resolving an artifact's service name.
   */
  private static final String DEFAULT_CONTAINER_SERVICE_NAME = "mule-container";
  /**
   * Read as a JVM system property with Boolean.getBoolean, so only the text "true"
   * (case-insensitive) selects the sniffer path; absent or any other value keeps the configured
   * exporters.
   */
  private static final String USE_EXPORTER_SNIFFER = "mule.openTelemetry.logging.exporter.use.sniffer";
  /**
   * System property read with Long.getLong, so a missing or non-numeric value falls back to the
   * configuration class's default delay in milliseconds.
   */
  private static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BATCH_SCHEDULED_DELAY =
      "mule.openTelemetry.logging.exporter.batch.scheduledDelay";
  /**
   * System property with the same Long.getLong fallback rule, defaulting to
   * DEFAULT_BATCH_SHUTDOWN_DRAIN_TIMEOUT_MILLIS.
   */
  private static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BATCH_SHUTDOWN_DRAIN_TIMEOUT =
      "mule.openTelemetry.logging.exporter.batch.shutdownDrainTimeout";
  /**
   * 30 seconds, in milliseconds, given to each batch processor as its shutdown drain timeout.
   */
  private static final long DEFAULT_BATCH_SHUTDOWN_DRAIN_TIMEOUT_MILLIS = 30_000L;
  /**
   * Created once when the class loads and shared by every SDK built with the sniffer property set,
   * so getLogRecordSniffer sees records from all of them; it wraps a composite built from no
   * exporters.
   */
  private static final SniffedLogRecordExporter sniffedLogRecordExporter =
      new SniffedLogRecordExporter(LogRecordExporter.composite());
  /**
   * Upper bound for each join in the rollback path, so closing a component after a failure waits
   * at most 10 ms for it.
   */
  private static final long SHUTDOWN_JOIN_TIMEOUT_MILLIS = 10L;

  /**
   * Only static methods are offered; instances are never created.
   */
  private OpenTelemetryLoggingSDKFactory() {}

  /**
   * @param deployableArtifactDescriptor  Mule Artifact Descriptor, may be <code>null</code> if the log is emitted by the
   *                                      container.
   * @param loggingExportConfiguration    the logging exporter configuration to read.
   * @param meterExporterConfiguration    the metrics exporter configuration used to export the logging exporter health
   *                                      metrics, if enabled.
   * @return an OpenTelemetrySdk instance configured for logging export.
   */
  public static OpenTelemetrySdk getOpenTelemetryLoggingSDK(DeployableArtifactDescriptor deployableArtifactDescriptor,
                                                            ObservabilitySignalConfiguration loggingExportConfiguration,
                                                            ObservabilitySignalConfiguration meterExporterConfiguration)
      throws LogRecordExporterConfiguratorException {
    // Built once and shared by the logger provider and every health MeterProvider created below,
    // so logs and health metrics carry the same service attributes.
    Resource resource = configureLoggingResource(deployableArtifactDescriptor, loggingExportConfiguration);

    // Processors are added to this builder as they are created; the provider itself is built only
    // after every exporter has succeeded.
    SdkLoggerProviderBuilder sdkLoggerProviderBuilder = SdkLoggerProvider.builder().addResource(resource);

    // MeterProviders built for the exporter health metrics. The first one becomes the SDK's MeterProvider; any further ones
    // are shut down by a HealthMeterProviderShutdownLogRecordProcessor. If a failure happens below, all of them are shut down
    // in the rollback path.
    SdkMeterProvider chainedHealthMeterProvider = null;
    // Holds health providers beyond the first; the SDK takes a single MeterProvider, so these are
    // closed through a dedicated processor instead.
    List<SdkMeterProvider> extraHealthMeterProviders = new ArrayList<>();
    // Rollback list: every processor handed to the builder is also recorded here, so it can be
    // shut down if the provider is never built.
    List<LogRecordProcessor> builtLogRecordProcessors = new ArrayList<>();
    try {
      // Sniffer path: no exporter configuration is resolved, and the health provider gets the
      // fixed direct telemetry stream label instead of an exporter name.
      if (Boolean.getBoolean(USE_EXPORTER_SNIFFER)) {
        // With health metrics disabled the noop provider is used; it is not an SdkMeterProvider,
        // so chainedHealthMeterProvider stays null.
        MeterProvider healthProvider = OpenTelemetryExporterHealthUtils.isHealthMetricsEnabled()
            ? DefaultOpenTelemetryExporterHealthMeterProviderFactory
                .createExporterHealthMeterProvider(resource, meterExporterConfiguration, "Direct Telemetry Stream")
            : MeterProvider.noop();
        if (healthProvider instanceof SdkMeterProvider sdkHealthProvider) {
          chainedHealthMeterProvider = sdkHealthProvider;
        }
        // Sends the logs to the sniffed exporter
        sdkLoggerProviderBuilder.addLogRecordProcessor(SimpleLogRecordProcessor.create(sniffedLogRecordExporter));
      } else {
        // A LogRecordProcessor is registered for every configured exporter: a disabled exporter contributes a no-op
        // processor.
        List<ObservabilitySignalConfiguration> exporterConfigurations =
            new LoggingExporterConfigurationResolver(loggingExportConfiguration).resolveExporterConfigurations();
        // Both warnings only log and the build continues; with an empty list no exporter processor
        // is added at all.
        if (exporterConfigurations.isEmpty()) {
          LOGGER
              .warn("Mule Open Telemetry Logging Exporter is enabled but 'exporters' resolved to an empty list: no log records will be exported.");
        } else if (exporterConfigurations.stream().noneMatch(config -> Boolean
            .parseBoolean(config.getStringValue("mule.openTelemetry.logging.exporter.enabled"))))
          LOGGER
              .warn("Mule Open Telemetry Logging Exporter is enabled but every configured exporter is disabled: no log records will be exported.");
        // Order matters: the first enabled exporter with an SdkMeterProvider fixes the chained
        // provider, and later ones land in extraHealthMeterProviders. For example, with exporters
        // A (enabled), B (disabled) and C (enabled) and health metrics on, A's provider is
        // chained, B adds a no-op processor and builds no provider, and C's provider becomes the
        // only extra one.
        for (ObservabilitySignalConfiguration exporterConfiguration : exporterConfigurations) {
          // The returned provider is fed into the next iteration, so it stays null until a first
          // SdkMeterProvider appears and is then kept for all later exporters.
          chainedHealthMeterProvider =
              addExporter(exporterConfiguration, resource, meterExporterConfiguration, chainedHealthMeterProvider,
                          extraHealthMeterProviders, builtLogRecordProcessors, sdkLoggerProviderBuilder);
        }
      }

      // With zero or one health provider nothing is added, because the SDK itself holds the
      // chained one.
      if (!extraHealthMeterProviders.isEmpty()) {
        sdkLoggerProviderBuilder.addLogRecordProcessor(new HealthMeterProviderShutdownLogRecordProcessor(extraHealthMeterProviders));
      }

      SdkLoggerProvider sdkLoggerProvider = sdkLoggerProviderBuilder.build();
      OpenTelemetrySdkBuilder sdkBuilder = OpenTelemetrySdk.builder().setLoggerProvider(sdkLoggerProvider);
      // Left unset when no SdkMeterProvider was chained, so the SDK keeps its default meter
      // provider.
      if (chainedHealthMeterProvider != null) {
        sdkBuilder.setMeterProvider(chainedHealthMeterProvider);
      }

      return sdkBuilder.build();
    } catch (RuntimeException e) {
      // The OpenTelemetrySdk is never built, so close the health MeterProviders and the processors already created here.
      shutDownQuietly(chainedHealthMeterProvider);
      // addExporter puts extra providers in this list before building their processor, so a
      // provider whose exporter then fails is still closed here.
      extraHealthMeterProviders.forEach(OpenTelemetryLoggingSDKFactory::shutDownQuietly);
      builtLogRecordProcessors.forEach(OpenTelemetryLoggingSDKFactory::shutDownQuietly);
      // LogRecordExporterConfiguratorException reaches addExporter, which declares no checked
      // exceptions, so it is unchecked; it also lands in this catch and is rethrown unchanged.
      throw e;
    }
  }

  /**
   * Registers one configured exporter: either its {@link LogRecordProcessor}, or a no-op processor if the exporter is
   * disabled.
   *
   * @param chainedHealthMeterProvider       the health provider built so far (may be {@code null}): the first health provider
   *                                         built becomes the chained one.
   * @param extraHealthMeterProviders        further health providers, collected so they can be shut down.
   * @param builtLogRecordProcessors         every processor built so far, collected for rollback on failure.
   * @return the chained health {@link SdkMeterProvider} to use for subsequent exporters.
   */
  private static SdkMeterProvider addExporter(ObservabilitySignalConfiguration exporterConfiguration, Resource resource,
                                              ObservabilitySignalConfiguration meterExporterConfiguration,
                                              SdkMeterProvider chainedHealthMeterProvider,
                                              List<SdkMeterProvider> extraHealthMeterProviders,
                                              List<LogRecordProcessor> builtLogRecordProcessors,
                                              SdkLoggerProviderBuilder sdkLoggerProviderBuilder) {
    // parseBoolean yields false for a missing value or anything other than "true", so an exporter
    // without an explicit enabled flag counts as disabled.
    boolean enabled = Boolean.parseBoolean(exporterConfiguration.getStringValue("mule.openTelemetry.logging.exporter.enabled"));
    if (!enabled) {
      // Keeps one processor per configured exporter even when it is disabled; no health provider
      // or transport exporter is built for it.
      LogRecordProcessor noOpLogRecordProcessor = SimpleLogRecordProcessor.create(NoOpLogRecordExporter.getInstance());
      builtLogRecordProcessors.add(noOpLogRecordProcessor);
      sdkLoggerProviderBuilder.addLogRecordProcessor(noOpLogRecordProcessor);
      return chainedHealthMeterProvider;
    }
    // Set only when this call chains a provider, so the local catch closes exactly that one and
    // nothing the caller already holds.
    SdkMeterProvider newlyChainedProvider = null;
    String exporterName = exporterConfiguration.getStringValue("mule.openTelemetry.logging.exporter.name");
    // Labelled with triadKey of the exporter name, rather than the fixed label used on the sniffer
    // path.
    MeterProvider healthMeterProvider =
        OpenTelemetryExporterHealthUtils.isHealthMetricsEnabled()
            ? DefaultOpenTelemetryExporterHealthMeterProviderFactory
                .createExporterHealthMeterProvider(resource, meterExporterConfiguration,
                                                   OpenTelemetryExporterHealthUtils.triadKey(exporterName))
            : MeterProvider.noop();
    if (healthMeterProvider instanceof SdkMeterProvider sdkHealthProvider) {
      if (chainedHealthMeterProvider == null) {
        chainedHealthMeterProvider = sdkHealthProvider;
        newlyChainedProvider = sdkHealthProvider;
      } else {
        // Handed to the caller's list before the processor is built, so if building fails the
        // caller's rollback closes it.
        extraHealthMeterProviders.add(sdkHealthProvider);
      }
    }
    try {
      // The same health provider (chained, extra or noop) is passed to both the transport exporter
      // and the batch processor.
      LogRecordProcessor logRecordProcessor = getLogRecordProcessor(exporterConfiguration, healthMeterProvider);
      builtLogRecordProcessors.add(logRecordProcessor);
      sdkLoggerProviderBuilder.addLogRecordProcessor(logRecordProcessor);
      // Recorded in builtLogRecordProcessors before the builder takes it, so a failure in a later
      // exporter also rolls this one back.
      return chainedHealthMeterProvider;
    } catch (RuntimeException e) {
      // The caller does not know yet about the health provider chained in this call, so close it here.
      shutDownQuietly(newlyChainedProvider);
      throw e;
    }
  }

  /**
   * Closes a health {@link SdkMeterProvider}, if any. A failure here must never mask the original build failure.
   */
  private static void shutDownQuietly(SdkMeterProvider healthMeterProvider) {
    // Null means health metrics were disabled or no provider was chained, so there is nothing to
    // close.
    if (healthMeterProvider == null) {
      return;
    }
    shutDownQuietly("health metrics MeterProvider", healthMeterProvider::shutdown);
  }

  /**
   * Closes a leaked {@link LogRecordProcessor}, waiting no longer than {@link #SHUTDOWN_JOIN_TIMEOUT_MILLIS}.
   */
  private static void shutDownQuietly(LogRecordProcessor logRecordProcessor) {
    shutDownQuietly("log record processor", logRecordProcessor::shutdown);
  }

  /**
   * Closes a leaked {@link LogRecordExporter}.
   */
  private static void shutDownQuietly(LogRecordExporter logRecordExporter) {
    shutDownQuietly("log record exporter", logRecordExporter::shutdown);
  }

  /**
   * Shuts down a component and waits for it with a bounded {@code join}: a failure here is logged and never masks the
   * original build failure.
   */
  private static void shutDownQuietly(String description, Supplier<CompletableResultCode> shutdown) {
    try {
      // join returns once the result completes or the timeout elapses; the result is not
      // inspected, and only exceptions thrown while starting or joining are handled.
      shutdown.get().join(SHUTDOWN_JOIN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    } catch (RuntimeException e) {
      // Logged with the exception and swallowed, so the caller's rethrow keeps the original
      // failure.
      LOGGER.warn("Failed to shut down a {} after a logging SDK build failure", description, e);
    }
  }

  /**
   * Builds the per-exporter chain: validated batch settings, transport exporter, optional
   * enrichment wrapper, and the blocking batch processor that receives the resulting exporter.
   */
  private static LogRecordProcessor getLogRecordProcessor(ObservabilitySignalConfiguration exporterConfiguration,
                                                          MeterProvider healthMeterProvider)
      throws LogRecordExporterConfiguratorException {
    // Validate maxBatchSize before building the exporter so a rejected configuration does not leave an exporter built and
    // then discarded.
    validateMaxBatchSize(exporterConfiguration);
    // From here on the exporter exists, so any later failure must close it in the catch below.
    LogRecordExporter logRecordExporter = getLogRecordExporter(exporterConfiguration, healthMeterProvider);
    try {
      // Wraps the transport exporter with the configured enrichment rules, if any.
      LogRecordExporter enrichedLogRecordExporter = wrapWithEnrichment(exporterConfiguration, logRecordExporter);
      return createBatchLogRecordProcessor(enrichedLogRecordExporter, exporterConfiguration, healthMeterProvider);
    } catch (RuntimeException e) {
      // The processor was never built, so close the exporter here. The caller only rolls back the LogRecordProcessors
      // already created, not the exporter of the one that failed.
      shutDownQuietly(logRecordExporter);
      throw e;
    }
  }

  /**
   * Checks the same key and floor as createBatchLogRecordProcessor, but before any exporter
   * exists.
   */
  private static void validateMaxBatchSize(ObservabilitySignalConfiguration exporterConfiguration)
      throws LogRecordExporterConfiguratorException {
    // 512 is the smallest accepted value: 511 is rejected, 512 passes.
    if (exporterConfiguration.getIntValue("mule.openTelemetry.logging.exporter.batch.maxSize") < 512) {
      throw new LogRecordExporterConfiguratorException("The batch max size cannot be lower than 512");
    }
  }

  /**
   * Wraps {@code delegate} with the enrichment rules configured on {@code exporterConfiguration}. With no enrichment rules
   * configured the delegate is returned untouched.
   */
  private static LogRecordExporter wrapWithEnrichment(ObservabilitySignalConfiguration exporterConfiguration,
                                                      LogRecordExporter delegate) {
    // Called per exporter configuration with exporter-level enrichment keys, so each exporter can
    // carry its own rule set.
    List<EnrichmentRule> rules = EnrichmentRules.from(exporterConfiguration,
                                                      "mule.openTelemetry.logging.exporter.enrichmentRules",
                                                      "mule.openTelemetry.logging.exporter.enrichmentRules.selectors",
                                                      "mule.openTelemetry.logging.exporter.enrichmentRules.attributeAllow",
                                                      "mule.openTelemetry.logging.exporter.enrichmentRules.attributeDeny",
                                                      "mule.openTelemetry.logging.exporter.enrichmentRules.rename",
                                                      "mule.openTelemetry.logging.exporter.enrichmentRules.extraAttributes");
    if (rules.isEmpty()) {
      return delegate;
    }
    // The transport exporter is wrapped, so the batch processor built next receives the enriching
    // exporter rather than the raw one.
    return new EnrichingLogRecordExporter(delegate, new EnrichmentEngine(rules, LOGGER));
  }

  /**
   * Queue size, batch size and backpressure strategy come from the exporter configuration;
   * schedule delay and shutdown drain timeout come from JVM system properties shared by all
   * exporters.
   */
  private static BlockingBatchLogRecordProcessor createBatchLogRecordProcessor(LogRecordExporter logRecordExporter,
                                                                               ObservabilitySignalConfiguration loggingExportConfiguration,
                                                                               MeterProvider healthMeterProvider)
      throws LogRecordExporterConfiguratorException {
    BlockingBatchLogRecordProcessorBuilder batchLogRecordProcessorBuilder =
        BlockingBatchLogRecordProcessor.builder(logRecordExporter);
    int maxBatchSize = loggingExportConfiguration.getIntValue("mule.openTelemetry.logging.exporter.batch.maxSize");
    // Same 512 floor as validateMaxBatchSize; on the path through getLogRecordProcessor a smaller
    // value has already been rejected there.
    if (maxBatchSize < 512) {
      throw new LogRecordExporterConfiguratorException("The batch max size cannot be lower than 512");
    }
    int batchQueueSize = loggingExportConfiguration.getIntValue("mule.openTelemetry.logging.exporter.batch.queueSize");
    // valueOf throws IllegalArgumentException for an unknown strategy name and
    // NullPointerException when it is unset; either one propagates and makes getLogRecordProcessor
    // close the exporter.
    return batchLogRecordProcessorBuilder
        .setMeterProvider(healthMeterProvider)
        .setMaxQueueSize(batchQueueSize)
        .setScheduleDelay(Long.getLong(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BATCH_SCHEDULED_DELAY,
                                       OpenTelemetryAutoConfigurableLoggingConfiguration.DEFAULT_BATCH_SCHEDULE_DELAY_MILLIS),
                          TimeUnit.MILLISECONDS)
        .setShutdownDrainTimeout(Long.getLong(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BATCH_SHUTDOWN_DRAIN_TIMEOUT,
                                              DEFAULT_BATCH_SHUTDOWN_DRAIN_TIMEOUT_MILLIS),
                                 TimeUnit.MILLISECONDS)
        .setBackpressureStrategy(OpenTelemetryLoggingExporterBackpressureStrategy
            .valueOf(loggingExportConfiguration.getStringValue("mule.openTelemetry.logging.exporter.batch.backPressure.strategy")))
        .setMaxExportBatchSize(maxBatchSize)
        .build();
  }

  /**
   * Picks the transport by matching the configured type to an
   * OpenTelemetryLoggingExporterTransport constant name, and lets its configurator build the
   * exporter with the health provider.
   */
  private static LogRecordExporter getLogRecordExporter(ObservabilitySignalConfiguration loggingExportConfiguration,
                                                        MeterProvider healthMeterProvider)
      throws LogRecordExporterConfiguratorException {

    String type = loggingExportConfiguration.getStringValue("mule.openTelemetry.logging.exporter.type");
    // Checked before valueOf, so a missing type gets this message instead of a
    // NullPointerException.
    if (type == null) {
      throw new LogRecordExporterConfiguratorException("A type for log export was not configured.");
    }
    try {
      return OpenTelemetryLoggingExporterTransport.valueOf(type).getLoggingExporterConfigurator()
          .configureExporter(loggingExportConfiguration, healthMeterProvider);
    } catch (Exception e) {
      // Any failure, including an unknown type name rejected by valueOf, is wrapped so callers see
      // a single exception type.
      throw new LogRecordExporterConfiguratorException(e);
    }
  }

  /**
   * Returns the sniffer of the shared exporter, which receives records only from SDKs built with
   * the sniffer property set.
   */
  public static ExportedLogRecordSniffer getLogRecordSniffer() {
    return sniffedLogRecordExporter.getExportedLogRecordSniffer();
  }

  private static Resource configureLoggingResource(DeployableArtifactDescriptor deployableArtifactDescriptor,
                                                   ObservabilitySignalConfiguration loggingExportConfiguration) {
    // A null descriptor means container logs; the instance id, the service name and the namespace
    // key below all switch on this same test.
    String serviceInstanceId = deployableArtifactDescriptor != null
        ? OpenTelemetryResourceAttributesFactory.resolveArtifactServiceInstanceId(deployableArtifactDescriptor, LOGGER)
        : OpenTelemetryResourceAttributesFactory.resolveContainerServiceInstanceId();

    // For artifacts, the name is resolved from the descriptor and the service name key, with the
    // container default as the last resort; for the container, it is read from the container key
    // with the same default.
    String serviceName = deployableArtifactDescriptor != null
        ? OpenTelemetryResourceAttributesFactory.resolveServiceName(deployableArtifactDescriptor,
                                                                    loggingExportConfiguration,
                                                                    "mule.openTelemetry.logging.exporter.resource.service.name",
                                                                    DEFAULT_CONTAINER_SERVICE_NAME)
        : loggingExportConfiguration.getStringValue("mule.openTelemetry.logging.exporter.resource.container.service.name",
                                                    DEFAULT_CONTAINER_SERVICE_NAME);

    // Only the key differs; the namespace is resolved the same way in both cases.
    String serviceNamespaceKey = deployableArtifactDescriptor != null
        ? "mule.openTelemetry.logging.exporter.resource.service.namespace"
        : "mule.openTelemetry.logging.exporter.resource.container.service.namespace";

    // The SDK default resource is merged with the built attributes; in OpenTelemetry's merge the
    // argument's values win on conflicting keys, so the configured service attributes replace the
    // defaults.
    return Resource.getDefault()
        .merge(Resource
            .create(OpenTelemetryResourceAttributesFactory.buildResourceAttributes(serviceName,
                                                                                   OpenTelemetryResourceAttributesFactory
                                                                                       .resolveServiceNamespace(loggingExportConfiguration,
                                                                                                                serviceNamespaceKey),
                                                                                   serviceInstanceId,
                                                                                   OpenTelemetryResourceAttributesFactory
                                                                                       .resolveArtifactType(deployableArtifactDescriptor),
                                                                                   loggingExportConfiguration,
                                                                                   "mule.openTelemetry.logging.exporter.resource.attributes",
                                                                                   "mule.openTelemetry.logging.exporter.resource.includeAnypointMetadata")));
  }

}
