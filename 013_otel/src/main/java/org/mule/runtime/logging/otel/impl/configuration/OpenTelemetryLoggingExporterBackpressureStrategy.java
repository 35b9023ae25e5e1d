package org.mule.runtime.logging.otel.impl.configuration;

/**
 * What a logging exporter does with a record when its batch queue is full.
 */
public enum OpenTelemetryLoggingExporterBackpressureStrategy {
  /**
   * The logging thread waits for room in the queue.
   */
  BLOCK,
  /**
   * The record is dropped.
   */
  DROP
}
