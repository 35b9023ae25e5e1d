/*
 * Collects the settings of a BlockingBatchLogRecordProcessor and passes them to its constructor in
 * build. Without setters, a processor gets a no-op meter provider, a 2048-record queue, 512-record
 * batches, a one-second schedule delay, a 30-second shutdown drain and the BLOCK strategy. Values
 * are stored as given, and nothing here checks their range.
 */
package org.mule.runtime.logging.otel.impl.export.batch;

import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.logging.otel.impl.configuration.OpenTelemetryLoggingExporterBackpressureStrategy;

/**
 * Settings of a {@link BlockingBatchLogRecordProcessor}.
 */
public final class BlockingBatchLogRecordProcessorBuilder {

  private final LogRecordExporter logRecordExporter;
  private MeterProvider meterProvider = MeterProvider.noop();
  private int maxQueueSize = 2048;
  private int maxExportBatchSize = 512;
  /**
   * Durations are kept in nanoseconds, and setters convert from any TimeUnit: 500 milliseconds
   * becomes 500,000,000.
   */
  private long scheduleDelayNanos = TimeUnit.SECONDS.toNanos(1);
  private long shutdownDrainTimeoutNanos = TimeUnit.SECONDS.toNanos(30);
  private OpenTelemetryLoggingExporterBackpressureStrategy backpressureStrategy =
      OpenTelemetryLoggingExporterBackpressureStrategy.BLOCK;

  BlockingBatchLogRecordProcessorBuilder(LogRecordExporter logRecordExporter) {
    this.logRecordExporter = logRecordExporter;
  }

  /**
   * Where the processor reports the records it processed and dropped.
   */
  public BlockingBatchLogRecordProcessorBuilder setMeterProvider(MeterProvider meterProvider) {
    this.meterProvider = meterProvider;
    return this;
  }

  /**
   * The capacity of the bounded queue. ArrayBlockingQueue throws IllegalArgumentException at build
   * time if it is below 1.
   */
  public BlockingBatchLogRecordProcessorBuilder setMaxQueueSize(int maxQueueSize) {
    this.maxQueueSize = maxQueueSize;
    return this;
  }

  /**
   * The longest a record waits in the queue before its batch is exported.
   */
  public BlockingBatchLogRecordProcessorBuilder setScheduleDelay(long delay, TimeUnit unit) {
    // TimeUnit.toNanos saturates at Long.MAX_VALUE for very large delays instead of overflowing.
    this.scheduleDelayNanos = unit.toNanos(delay);
    return this;
  }

  /**
   * How long a shutdown keeps exporting the queued records.
   */
  public BlockingBatchLogRecordProcessorBuilder setShutdownDrainTimeout(long timeout, TimeUnit unit) {
    this.shutdownDrainTimeoutNanos = unit.toNanos(timeout);
    return this;
  }

  public BlockingBatchLogRecordProcessorBuilder setBackpressureStrategy(OpenTelemetryLoggingExporterBackpressureStrategy backpressureStrategy) {
    this.backpressureStrategy = backpressureStrategy;
    return this;
  }

  public BlockingBatchLogRecordProcessorBuilder setMaxExportBatchSize(int maxExportBatchSize) {
    this.maxExportBatchSize = maxExportBatchSize;
    return this;
  }

  /**
   * Each call starts a new processor with its own worker thread, so building twice gives two
   * independent processors and two threads.
   */
  public BlockingBatchLogRecordProcessor build() {
    return new BlockingBatchLogRecordProcessor(logRecordExporter, meterProvider, maxQueueSize, maxExportBatchSize,
                                               scheduleDelayNanos, shutdownDrainTimeoutNanos, backpressureStrategy);
  }
}
