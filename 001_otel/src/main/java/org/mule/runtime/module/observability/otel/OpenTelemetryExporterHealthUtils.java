package org.mule.runtime.module.observability.otel;

/**
 * Shared helpers for the per-exporter health metric families. Keeps the default exporter name, the dimension/join-key
 * derivation, and the health-metrics feature flag in one place.
 */
public class OpenTelemetryExporterHealthUtils {

  /** Default exporter name when none is configured — the Direct Telemetry Stream path. */
  public static final String DEFAULT_EXPORTER_TRIAD_NAME = "Direct Telemetry Stream";

  private OpenTelemetryExporterHealthUtils() {}

  /**
   * @return whether the per-exporter health metric families are emitted. Defaults to enabled.
   */
  public static boolean isHealthMetricsEnabled() {
    // Unset means enabled. Any value other than "true", case-insensitive, disables the metrics.
    return Boolean.parseBoolean(System.getProperty("mule.enable.otel.exporters.health.metrics", "true"));
  }

  /**
   * Derive the {@code exporter.name} dimension and join key from a configured exporter name.
   *
   * @param exporterName the configured exporter name, possibly {@code null} or blank
   * @return the named dimension, or {@link #DEFAULT_EXPORTER_TRIAD_NAME} when {@code exporterName} is {@code null} or blank
   */
  public static String triadKey(String exporterName) {
    // Whitespace-only names count as blank, so "  " maps to the default. Non-blank names are
    // returned untrimmed.
    return (exporterName == null || exporterName.isBlank()) ? DEFAULT_EXPORTER_TRIAD_NAME : exporterName;
  }
}
