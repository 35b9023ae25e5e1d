package org.mule.runtime.metrics.exporter.impl.pipeline;

import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle on a built metrics exporter pipeline: the active {@link SdkMeterProvider}, every per-exporter
 * {@link PeriodicMetricReader}, and a {@link DelegatingMetricExporter} per enabled exporter keyed by the exporter's configured
 * name, used to swap exporter transports on reload. Structural exporter changes (added or removed exporters) require a
 * runtime restart.
 */
public final class OtelMetricsPipeline {

  private static final Logger LOGGER = LoggerFactory.getLogger(OtelMetricsPipeline.class);

  private final SdkMeterProvider meterProvider;
  private final List<PeriodicMetricReader> readers;
  private final Map<String, DelegatingMetricExporter> delegatesByName;

  OtelMetricsPipeline(SdkMeterProvider meterProvider, List<PeriodicMetricReader> readers,
                      Map<String, DelegatingMetricExporter> delegatesByName) {
    this.meterProvider = Objects.requireNonNull(meterProvider, "meterProvider must not be null");
    // Defensive copies, so later changes to the builder's list or map cannot reach this pipeline.
    // The LinkedHashMap keeps the build order, and reload walks the delegates in that order.
    this.readers = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(readers, "readers must not be null")));
    this.delegatesByName = Collections
        .unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(delegatesByName, "delegatesByName must not be null")));
  }

  /**
   * @return the {@link SdkMeterProvider} built for this configuration. Never {@code null}.
   */
  public SdkMeterProvider getMeterProvider() {
    return meterProvider;
  }

  /**
   * In-place swap: replaces each live exporter delegate's inner transport with a fresh one built from the new {@code
   * freshScopes} configuration, without rebuilding the {@link SdkMeterProvider} or its readers.
   *
   * <p><strong>Structural changes are not reloaded in place.</strong> If the new configuration adds, removes, renames, or
   * enable-toggles any exporter, this method logs an ERROR and returns without applying any change; a restart is required to
   * apply such changes.</p>
   *
   * @param freshScopes      the freshly-resolved meter-exporter scopes
   * @param transportBuilder builds a raw (un-enriched) transport exporter from one config scope. Never {@code null}.
   */
  public void reload(List<ObservabilitySignalConfiguration> freshScopes,
                     Function<ObservabilitySignalConfiguration, MetricExporter> transportBuilder) {
    Objects.requireNonNull(freshScopes, "freshScopes must not be null");
    Objects.requireNonNull(transportBuilder, "transportBuilder must not be null");

    // Counts every scope, disabled ones included, the same way build decides whether names are
    // mandatory.
    final boolean multi = freshScopes.size() > 1;
    final Map<String, ObservabilitySignalConfiguration> freshByName = new LinkedHashMap<>();
    for (ObservabilitySignalConfiguration scope : freshScopes) {
      // Disabled scopes are dropped before any name check, so only enabled exporters take part in
      // the structural comparison.
      if (!scope.getBooleanValue("mule.openTelemetry.meter.exporter.enabled")) {
        continue;
      }
      final String name = scope.getStringValue("mule.openTelemetry.meter.exporter.name");
      // A single-scope configuration may leave the name unset. It is then keyed by null, matching
      // the null key build stores for it.
      if (multi && name == null) {
        logStructuralSkip(freshByName.keySet(), "an exporter in a multi-exporter configuration has no name");
        return;
      }
      if (freshByName.containsKey(name)) {
        logStructuralSkip(freshByName.keySet(), "two enabled exporters share the name '" + name + "'");
        return;
      }
      freshByName.put(name, scope);
    }

    // Set equality catches additions, removals, renames and enable toggles alike. A lone unnamed
    // exporter compares as {null} against {null} and is reloaded in place.
    if (!freshByName.keySet().equals(delegatesByName.keySet())) {
      logStructuralSkip(freshByName.keySet(), "the set of enabled exporters changed (added / removed / renamed / enable-toggled)");
      return;
    }

    // Two-phase swap: build every fresh inner transport first (a failure here propagates without touching the live
    // exporters), and only once all have been built swap each into its delegate, shutting down the outgoing transports.
    final List<StagedSwap> staged = new ArrayList<>(delegatesByName.size());
    try {
      for (Map.Entry<String, DelegatingMetricExporter> entry : delegatesByName.entrySet()) {
        // The key sets are equal at this point, so each live delegate finds its fresh scope.
        final MetricExporter freshInner = Objects.requireNonNull(
                                                                 transportBuilder.apply(freshByName.get(entry.getKey())),
                                                                 "transportBuilder returned a null MetricExporter");
        staged.add(new StagedSwap(entry.getValue(), freshInner));
      }
    } catch (RuntimeException e) {
      // Release already-built transports on a mid-loop failure; live exporters are untouched.
      staged.forEach(s -> shutdownQuietly(s.freshInner));
      throw e;
    }
    // Only enabled transports are swapped. Enrichment rules, resource overrides and intervals stay
    // as they were built until a restart.
    for (StagedSwap s : staged) {
      final MetricExporter previous = s.delegate.swapDelegate(s.freshInner);
      // Never shut down the transport that was just installed.
      if (previous != s.freshInner) {
        shutdownQuietly(previous);
      }
    }
  }

  /**
   * Unmodifiable view of the readers in insertion order.
   */
  List<PeriodicMetricReader> getReaders() {
    return readers;
  }

  /**
   * Unmodifiable view of the per-exporter delegates keyed by exporter name.
   */
  Map<String, DelegatingMetricExporter> getDelegatesByName() {
    return delegatesByName;
  }

  /**
   * Shuts down each {@link PeriodicMetricReader}, then the {@link SdkMeterProvider}.
   */
  public void shutdown() {
    for (PeriodicMetricReader reader : readers) {
      reader.shutdown();
    }
    meterProvider.shutdown();
  }

  private void logStructuralSkip(Set<String> freshNames, String reason) {
    LOGGER.error("Metrics exporter configuration reload skipped: {} (previous enabled exporter names={}, new={}). "
        + "Keeping the previous configuration active; a restart is required to apply structural changes.",
                 reason, delegatesByName.keySet(), freshNames);
  }

  /**
   * Catches runtime failures so that closing a replaced transport never undoes swaps that are
   * already done, and never hides the exception being rethrown during phase-one cleanup.
   */
  private static void shutdownQuietly(MetricExporter inner) {
    try {
      inner.shutdown();
    } catch (RuntimeException e) {
      LOGGER.warn("Failed to shut down a metric exporter transport after a reload; the reload itself succeeded.", e);
    }
  }

  /** A built fresh transport paired with the live delegate to swap it into. */
  private static final class StagedSwap {

    final DelegatingMetricExporter delegate;
    final MetricExporter freshInner;

    StagedSwap(DelegatingMetricExporter delegate, MetricExporter freshInner) {
      this.delegate = delegate;
      this.freshInner = freshInner;
    }
  }
}
