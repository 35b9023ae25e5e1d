/*
 * Separates emitting threads from exporting. onEmit snapshots each record into a bounded queue,
 * and one daemon worker thread, started by the constructor, drains the queue into batches and
 * calls the exporter synchronously. Flush and shutdown requests reach the worker through shared
 * state: a single pending flush slot and a volatile shutdown flag. The worker answers them by
 * completing their result codes. Each emit that passes the shutdown check is counted on a meter,
 * tagged with whether it was dropped.
 */
package org.mule.runtime.logging.otel.impl.export.batch;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.ReadWriteLogRecord;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.runtime.logging.otel.impl.configuration.OpenTelemetryLoggingExporterBackpressureStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A batching {@link LogRecordProcessor} with a bounded queue: when the queue is full, the emitting thread waits for room
 * ({@code BLOCK}) or the record is dropped ({@code DROP}). One worker thread exports batches of at most
 * {@code maxExportBatchSize} records, when a batch is full or the schedule delay has passed; a shutdown exports what is
 * queued for at most the drain timeout, then shuts the exporter down.
 */
public final class BlockingBatchLogRecordProcessor implements LogRecordProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(BlockingBatchLogRecordProcessor.class);
  /**
   * No single wait lasts longer than 20 ms, so blocked emitters and the worker notice shutdown and
   * flush requests within about that time.
   */
  private static final long POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(20);
  /**
   * Each export call waits at most 30 seconds for the exporter's result before moving on.
   */
  private static final long EXPORT_TIMEOUT_SECONDS = 30;
  private static final AttributeKey<Boolean> DROPPED = AttributeKey.booleanKey("dropped");

  private final LogRecordExporter exporter;
  private final BlockingQueue<LogRecordData> queue;
  private final int maxExportBatchSize;
  private final long scheduleDelayNanos;
  private final long shutdownDrainTimeoutNanos;
  private final OpenTelemetryLoggingExporterBackpressureStrategy backpressureStrategy;
  private final LongCounter processedLogs;
  /**
   * Holds at most one flush waiting for the worker. A newer request replaces it and completes the
   * older one when the newer one completes.
   */
  private final AtomicReference<CompletableResultCode> flushRequest = new AtomicReference<>();
  private final CompletableResultCode shutdownResult = new CompletableResultCode();
  private final Thread worker;
  private volatile boolean shutdown;

  public static BlockingBatchLogRecordProcessorBuilder builder(LogRecordExporter logRecordExporter) {
    return new BlockingBatchLogRecordProcessorBuilder(logRecordExporter);
  }

  BlockingBatchLogRecordProcessor(LogRecordExporter exporter, MeterProvider meterProvider, int maxQueueSize,
                                  int maxExportBatchSize, long scheduleDelayNanos, long shutdownDrainTimeoutNanos,
                                  OpenTelemetryLoggingExporterBackpressureStrategy backpressureStrategy) {
    this.exporter = exporter;
    this.queue = new ArrayBlockingQueue<>(maxQueueSize);
    this.maxExportBatchSize = maxExportBatchSize;
    this.scheduleDelayNanos = scheduleDelayNanos;
    this.shutdownDrainTimeoutNanos = shutdownDrainTimeoutNanos;
    this.backpressureStrategy = backpressureStrategy;
    this.processedLogs = meterProvider.get(BlockingBatchLogRecordProcessor.class.getName())
        .counterBuilder("processedLogs").setUnit("1")
        .setDescription("The number of logs processed by the logging exporter batch processor, dropped or not.").build();
    // The worker starts in the constructor, so a built processor is already running. As a daemon
    // thread it does not keep the JVM alive.
    this.worker = new Thread(this::work, "otel-log-batch-export");
    worker.setDaemon(true);
    worker.start();
  }

  @Override
  public void onEmit(Context context, ReadWriteLogRecord logRecord) {
    if (shutdown) {
      return;
    }
    // Queued as LogRecordData, the read-only form that the exporter takes.
    LogRecordData logRecordData = logRecord.toLogRecordData();
    boolean queued = queue.offer(logRecordData);
    try {
      // Under BLOCK, a full queue is retried in 20 ms waits until room appears or shutdown starts;
      // under DROP, the first failed offer is final. For example, with a full queue under BLOCK
      // and the worker freeing a slot after 50 ms, the third wait succeeds.
      while (!queued && backpressureStrategy == OpenTelemetryLoggingExporterBackpressureStrategy.BLOCK && !shutdown) {
        queued = queue.offer(logRecordData, POLL_NANOS, TimeUnit.NANOSECONDS);
      }
    } catch (InterruptedException e) {
      // An interrupt ends the waiting. The record counts as dropped and the thread's interrupt
      // flag is restored.
      Thread.currentThread().interrupt();
    }
    // Counted once per emit that passed the shutdown check. Records arriving after shutdown are
    // not counted at all.
    processedLogs.add(1, Attributes.of(DROPPED, !queued));
  }

  /**
   * Exports every record queued so far.
   */
  @Override
  public CompletableResultCode forceFlush() {
    // After shutdown, a flush returns the shutdown result, so the caller waits for the same
    // completion.
    if (shutdown) {
      return shutdownResult;
    }
    CompletableResultCode result = new CompletableResultCode();
    // Publishes this request for the worker. An older request still pending is completed together
    // with this one, since this flush exports everything the older one would.
    CompletableResultCode pending = flushRequest.getAndSet(result);
    if (pending != null) {
      result.whenComplete(() -> pending.succeed());
    }
    return result;
  }

  @Override
  public CompletableResultCode shutdown() {
    shutdown = true;
    return shutdownResult;
  }

  private void work() {
    List<LogRecordData> batch = new ArrayList<>(maxExportBatchSize);
    // The first scheduled export falls one schedule delay after the worker starts.
    long nextExport = System.nanoTime() + scheduleDelayNanos;
    try {
      while (!shutdown) {
        // A flush comes before batching. Everything queued is exported with a one-hour deadline,
        // then the schedule restarts from now.
        CompletableResultCode flush = flushRequest.getAndSet(null);
        if (flush != null) {
          exportQueued(batch, System.nanoTime() + TimeUnit.HOURS.toNanos(1));
          flush.succeed();
          nextExport = System.nanoTime() + scheduleDelayNanos;
          continue;
        }
        // Waits for the next record no longer than 20 ms and no later than the scheduled export; a
        // deadline already passed gives a zero wait. With a 1 s delay and 300 ms left it waits 20
        // ms, and with 5 ms left it waits 5 ms.
        LogRecordData logRecordData = queue.poll(Math.max(0, Math.min(POLL_NANOS, nextExport - System.nanoTime())),
                                                 TimeUnit.NANOSECONDS);
        if (logRecordData != null) {
          batch.add(logRecordData);
        }
        // Exports when the batch is full or the delay has elapsed, first topping the batch up from
        // the queue. A timed export therefore sends up to maxExportBatchSize records, not just the
        // ones polled so far.
        if (batch.size() >= maxExportBatchSize || (System.nanoTime() >= nextExport)) {
          queue.drainTo(batch, maxExportBatchSize - batch.size());
          export(batch);
          nextExport = System.nanoTime() + scheduleDelayNanos;
        }
      }
      // After shutdown, keeps exporting batches until the queue is empty or the drain deadline
      // passes. Records still queued then are not exported.
      exportQueued(batch, System.nanoTime() + shutdownDrainTimeoutNanos);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (RuntimeException e) {
      LOGGER.warn("The logging exporter batch processor stopped on an error", e);
    } finally {
      // Completes any flush still pending so its caller is not left waiting, whether the loop
      // ended normally or on an error.
      CompletableResultCode pending = flushRequest.getAndSet(null);
      if (pending != null) {
        pending.succeed();
      }
      // shutdownResult succeeds when the exporter's own shutdown completes, whatever that outcome
      // is.
      exporter.shutdown().whenComplete(shutdownResult::succeed);
    }
  }

  private void exportQueued(List<LogRecordData> batch, long deadline) {
    // Runs at least once, so a batch already holding a polled record is exported even when the
    // queue is empty. The deadline test subtracts instead of comparing so that nanoTime
    // wrap-around does not break it.
    do {
      queue.drainTo(batch, maxExportBatchSize - batch.size());
      export(batch);
    } while (!queue.isEmpty() && System.nanoTime() - deadline < 0);
  }

  private void export(List<LogRecordData> batch) {
    if (batch.isEmpty()) {
      return;
    }
    try {
      // Exports a copy because the batch list is cleared and reused right after. If the result is
      // unfinished after 30 seconds or has failed, this is only logged at debug and the records
      // are discarded.
      CompletableResultCode result = exporter.export(new ArrayList<>(batch)).join(EXPORT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      if (!result.isSuccess()) {
        LOGGER.debug("A batch of {} log records could not be exported", batch.size());
      }
    } catch (RuntimeException e) {
      LOGGER.warn("A batch of {} log records could not be exported", batch.size(), e);
    } finally {
      // Cleared even after an exception, so records are not retried here and the next batch starts
      // empty.
      batch.clear();
    }
  }
}
