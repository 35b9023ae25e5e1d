package org.mule.runtime.metrics.exporter.impl.config;

import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.export.AggregationTemporalitySelector;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.mule.runtime.metrics.exporter.impl.optel.resources.MeterExporterConfiguratorException;

/**
 * Enumerates the named OpenTelemetry aggregation-temporality strategies that can be configured for a meter exporter.
 *
 * <p>Each value maps one-to-one onto an OpenTelemetry {@link AggregationTemporalitySelector}, so the temporality of the
 * exported metrics can be tuned per exporter.
 */
public enum MeterExporterAggregationTemporality {

  /** Always use {@link AggregationTemporality#CUMULATIVE} for every instrument type. */
  CUMULATIVE(AggregationTemporalitySelector.alwaysCumulative()),

  /** Uses the OpenTelemetry delta-preferred selector. */
  DELTA_PREFERRED(AggregationTemporalitySelector.deltaPreferred()),

  /** Uses the OpenTelemetry low-memory selector. */
  LOW_MEMORY(AggregationTemporalitySelector.lowMemory()),

  /**
   * Use {@link AggregationTemporality#DELTA} for ALL instrument types, synchronous and asynchronous alike.
   */
  FULLY_DELTA(instrumentType -> AggregationTemporality.DELTA);

  private final AggregationTemporalitySelector selector;

  MeterExporterAggregationTemporality(AggregationTemporalitySelector selector) {
    this.selector = selector;
  }

  /**
   * @return the OpenTelemetry {@link AggregationTemporalitySelector} implementing this strategy.
   */
  public AggregationTemporalitySelector getSelector() {
    return selector;
  }

  /**
   * Resolves an {@link AggregationTemporalitySelector} from a configured parameter value.
   *
   * <p>When {@code value} is {@code null} or blank, the selector of {@link #CUMULATIVE} is returned.
   *
   * @param value raw configured value (case-insensitive), or {@code null}/blank to apply the {@code CUMULATIVE} default.
   * @return the selector matching the configured value.
   * @throws MeterExporterConfiguratorException if {@code value} is non-blank but not a known temporality.
   */
  public static AggregationTemporalitySelector resolveSelector(String value) {
    // Null and blank both fall back to CUMULATIVE, so an absent setting never fails.
    if (value == null || value.isBlank()) {
      return CUMULATIVE.selector;
    }
    try {
      // Trimming and upper-casing with Locale.ROOT makes input such as " fully_delta " resolve to
      // FULLY_DELTA whatever the default locale is. valueOf throws IllegalArgumentException for
      // any other name.
      return valueOf(value.trim().toUpperCase(Locale.ROOT)).selector;
    } catch (IllegalArgumentException e) {
      // The message quotes the value exactly as configured, before trimming and upper-casing.
      throw new MeterExporterConfiguratorException(
                                                   "Unsupported aggregation temporality: '" + value + "'. Supported values are: "
                                                       + supportedValues(),
                                                   e);
    }
  }

  private static String supportedValues() {
    // Names are joined in declaration order: "CUMULATIVE, DELTA_PREFERRED, LOW_MEMORY,
    // FULLY_DELTA".
    return Arrays.stream(values()).map(Enum::name).collect(Collectors.joining(", "));
  }
}
