package org.mule.runtime.metrics.exporter.impl.pipeline;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.SdkMeterProviderBuilder;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.resources.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.metrics.exporter.impl.config.OpenTelemetryMeterExporterTransport;
import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

/**
 * Builds the metrics exporter {@link OtelMetricsPipeline} from N meter-exporter configurations.
 * Each enabled configuration contributes one {@code PeriodicMetricReader} registered on a single {@link
 * SdkMeterProvider} built from the supplied {@link Resource}.
 */
public final class OtelPipelineConfigurer {

  /**
   * Used when a scope sets no interval. The value is read as seconds, so the default is one export
   * per minute.
   */
  private static final long DEFAULT_INTERVAL_SECONDS = 60L;

  private final Resource resource;
  private final MeterProvider healthMeterProvider;

  /**
   * @param resource            the {@link Resource} attached to the built {@link SdkMeterProvider}.
   *                            Must not be {@code null}.
   * @param healthMeterProvider the {@link MeterProvider} handed to each created exporter transport. Must not be {@code null}.
   */
  public OtelPipelineConfigurer(Resource resource, MeterProvider healthMeterProvider) {
    this.resource = Objects.requireNonNull(resource, "resource must not be null");
    this.healthMeterProvider = Objects.requireNonNull(healthMeterProvider, "healthMeterProvider must not be null");
  }

  /**
   * Builds a {@link SdkMeterProvider} from the supplied {@code scopes}.
   * Disabled scopes are skipped; each enabled scope contributes one
   * {@link PeriodicMetricReader}. Multi-exporter configurations (more than one scope) require every scope to have a non-null
   * {@code name}; uniqueness is enforced.
   *
   * @param scopes the parsed {@code ObservabilitySignalConfiguration} list. Must not be {@code null}; may be empty.
   * @return the built {@link OtelMetricsPipeline}. Never {@code null}.
   * @throws IllegalArgumentException when a multi-exporter configuration has a null name, or when a name is duplicated.
   */
  public OtelMetricsPipeline build(List<ObservabilitySignalConfiguration> scopes) {
    Objects.requireNonNull(scopes, "scopes must not be null");

    final List<PeriodicMetricReader> readers = new ArrayList<>();
    final Map<String, DelegatingMetricExporter> delegatesByName = new LinkedHashMap<>();
    final SdkMeterProviderBuilder providerBuilder = SdkMeterProvider.builder().setResource(resource);
    // Counts disabled scopes too. Two scopes with one disabled still make every scope name
    // mandatory.
    final boolean multi = scopes.size() > 1;

    try {
      // Names from disabled scopes are recorded as well, so an enabled exporter cannot reuse a
      // disabled exporter's name.
      Set<String> seenNames = new HashSet<>();
      for (ObservabilitySignalConfiguration scope : scopes) {
        String name = scope.getStringValue("mule.openTelemetry.meter.exporter.name");
        // With a single scope the name may be null. Its delegate is then stored under a null key,
        // which the LinkedHashMap accepts.
        if (multi && name == null) {
          throw new IllegalArgumentException("Exporter 'name' is required when using 'exporters:[]'.");
        }
        if (name != null && !seenNames.add(name)) {
          throw new IllegalArgumentException(
              String.format("Duplicate exporter name '%s'.", name));
        }
        // Disabled scopes are still validated for their names, but contribute no reader.
        if (!scope.getBooleanValue("mule.openTelemetry.meter.exporter.enabled")) {
          continue;
        }

        registerReaderForScope(scope, name, providerBuilder, readers, delegatesByName);
      }
      // The provider is built only after every reader is registered. An empty scope list yields a
      // provider with no readers and an empty delegate map.
      return new OtelMetricsPipeline(providerBuilder.build(), readers, delegatesByName);
    } catch (Exception e) {
      // On any failure, shut down all already-contributed readers.
      for (PeriodicMetricReader r : readers) {
        // The provider was never built, so these readers are not yet owned by anything else and
        // must be shut down here.
        r.shutdown();
      }
      // Only unchecked exceptions can reach this point, so rethrowing the caught Exception
      // compiles without a throws clause.
      throw e;
    }
  }

  private void registerReaderForScope(ObservabilitySignalConfiguration scope, String name,
                                      SdkMeterProviderBuilder providerBuilder,
                                      List<PeriodicMetricReader> readers,
                                      Map<String, DelegatingMetricExporter> delegatesByName) {
    // Tracks the outermost exporter built so far so it can be closed if a later step fails.
    MetricExporter outermost = null;
    try {
      MetricExporter inner = OpenTelemetryMeterExporterTransport.createMetricExporter(scope, healthMeterProvider);
      outermost = inner;
      DelegatingMetricExporter delegate = new DelegatingMetricExporter(inner);
      outermost = delegate;
      MetricExporter wrapped = wrapWithEnrichment(scope, delegate);
      outermost = wrapped;
      // The value is taken as seconds. For example, 30 makes the reader export every 30 seconds.
      long interval = scope.getLongValue("mule.openTelemetry.meter.exporter.interval", DEFAULT_INTERVAL_SECONDS);
      PeriodicMetricReader reader = PeriodicMetricReader
          .builder(wrapped)
          .setInterval(interval, TimeUnit.SECONDS)
          .build();
      providerBuilder.registerMetricReader(reader);
      readers.add(reader);
      // The bare delegate is stored, not the enriched wrapper, so reload can swap only the
      // transport underneath enrichment and the reader.
      delegatesByName.put(name, delegate);
    } catch (Exception e) {
      if (outermost != null) {
        try {
          outermost.close();
        } catch (Exception closeEx) {
          e.addSuppressed(closeEx);
        }
      }
      throw e;
    }
  }

  /**
   * Composes the per-reader enrichment layer from the {@code resource.attributes} override and any {@code enrichmentRules}.
   * Returns {@code delegate} unwrapped when there are no rules and no override.
   */
  private MetricExporter wrapWithEnrichment(ObservabilitySignalConfiguration scope, MetricExporter delegate) {
    Resource overrideResource = resolveResourceOverride(scope);

    List<ObservabilitySignalConfiguration> ruleScopes =
        scope.getConfigurationScopes("mule.openTelemetry.meter.exporter.enrichmentRules");
    // A missing rule list and an empty one are treated the same.
    boolean hasRules = ruleScopes != null && !ruleScopes.isEmpty();

    if (!hasRules) {
      // No rules: an empty override returns the delegate as-is; otherwise apply the override via a one-rule wrapper.
      return overrideResource.getAttributes().isEmpty() ? delegate
          : new EnrichingMetricExporter(delegate,
                                        Collections.singletonList(new EnrichingMetricExporter.EnrichmentRule(null, null)),
                                        overrideResource);
    }

    List<EnrichingMetricExporter.EnrichmentRule> rules = new ArrayList<>(ruleScopes.size());
    for (ObservabilitySignalConfiguration ruleScope : ruleScopes) {
      List<String> instruments =
          ruleScope.getStringListValue("mule.openTelemetry.meter.exporter.enrichmentRules.instruments");
      List<String> attributeAllow =
          ruleScope.getStringListValue("mule.openTelemetry.meter.exporter.enrichmentRules.attributeAllow");
      List<String> attributeDeny =
          ruleScope.getStringListValue("mule.openTelemetry.meter.exporter.enrichmentRules.attributeDeny");
      Map<String, String> rename =
          ruleScope.getKeyValues("mule.openTelemetry.meter.exporter.enrichmentRules.rename",
                                 KeyValueParser.KeyValueType.OTEL_ATTRIBUTE_RENAMES);
      Map<String, String> extraAttributes =
          ruleScope.getKeyValues("mule.openTelemetry.meter.exporter.enrichmentRules.extraAttributes",
                                 KeyValueParser.KeyValueType.OTEL_DATA_POINT_ATTRIBUTES);
      // Rules keep their configured order.
      rules.add(new EnrichingMetricExporter.EnrichmentRule(instruments, attributeAllow, attributeDeny,
                                                           rename, extraAttributes));
    }
    return new EnrichingMetricExporter(delegate, rules, overrideResource);
  }

  /**
   * The {@code resource.attributes} override for this reader, built only from the declared attributes, or
   * {@link Resource#empty()} when every declared attribute already matches the base resource.
   */
  private Resource resolveResourceOverride(ObservabilitySignalConfiguration scope) {
    Map<String, String> resourceAttributes = scope.getKeyValues(
                                                                "mule.openTelemetry.meter.exporter.resource.attributes",
                                                                KeyValueParser.KeyValueType.OTEL_RESOURCE_ATTRIBUTES);
    // An empty map passes allMatch, so no declared attributes gives Resource.empty() and no
    // wrapper. The lookup uses string keys only. For example, base service.name=app with declared
    // service.name=app is redundant, while a differing value, or a base attribute stored under
    // another type, is not.
    boolean redundant = resourceAttributes.entrySet().stream()
        .allMatch(e -> e
            .getValue()
            .equals(resource.getAttribute(AttributeKey
                .stringKey(e.getKey()))));
    if (redundant) {
      return Resource.empty();
    }
    AttributesBuilder attributesBuilder = Attributes.builder();
    resourceAttributes
        .forEach((k, v) -> attributesBuilder.put(k, v));
    // The override holds only the declared attributes, matching ones included once any differs. It
    // is not merged with the base resource here.
    return Resource.create(attributesBuilder.build());
  }
}
