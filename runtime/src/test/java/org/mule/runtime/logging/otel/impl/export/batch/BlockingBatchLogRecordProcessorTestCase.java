/*
 * Tests BlockingBatchLogRecordProcessor with an exporter whose export calls wait on a latch.
 * provider builds an SDK logger provider whose queue holds two records and which exports one
 * record per batch, so while the gate is closed the queue fills after a few emits. The first test
 * compares the DROP strategy, which loses records once the queue is full, with BLOCK, which holds
 * the emitting thread until space frees and keeps every record. The second checks that forceFlush
 * exports without waiting for the schedule delay.
 */
package org.mule.runtime.logging.otel.impl.export.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.mule.runtime.logging.otel.impl.configuration.OpenTelemetryLoggingExporterBackpressureStrategy;

class BlockingBatchLogRecordProcessorTestCase {

  /** Records the exported bodies; export waits until the gate opens. */
  private static final class GatedExporter implements LogRecordExporter {

    /**
     * Starts closed; one countDown opens it for this and all later exports.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Copy-on-write, because the export thread appends while the test thread reads.
     */
    final List<String> exported = new CopyOnWriteArrayList<>();

    @Override
    public CompletableResultCode export(Collection<LogRecordData> logs) {
      try {
        gate.await();
      } catch (InterruptedException e) {
        // The interrupt flag is restored, and the batch is still recorded as exported.
        Thread.currentThread().interrupt();
      }
      logs.forEach(log -> exported.add(log.getBodyValue().asString()));
      return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode flush() {
      return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
      return CompletableResultCode.ofSuccess();
    }
  }

  private static SdkLoggerProvider provider(GatedExporter exporter, OpenTelemetryLoggingExporterBackpressureStrategy strategy,
                                            long scheduleDelayMillis) {
    // Queue of 2 and batches of 1 make the queue fill fast; the 10 s shutdown drain gives queued
    // records time to reach the exporter.
    return SdkLoggerProvider.builder().addLogRecordProcessor(BlockingBatchLogRecordProcessor.builder(exporter)
        .setMaxQueueSize(2).setMaxExportBatchSize(1).setScheduleDelay(scheduleDelayMillis, TimeUnit.MILLISECONDS)
        .setShutdownDrainTimeout(10, TimeUnit.SECONDS).setBackpressureStrategy(strategy).build()).build();
  }

  private static void emit(SdkLoggerProvider provider, int count) {
    // Bodies r0 to r(count-1), emitted in order, so tests can check both how many records arrived
    // and their order.
    IntStream.range(0, count).forEach(i -> provider.get("test").logRecordBuilder().setBody("r" + i).emit());
  }

  @Test
  void fullQueueDropsOrBlocksAndShutdownDrains() throws Exception {
    GatedExporter dropping = new GatedExporter();
    SdkLoggerProvider dropProvider = provider(dropping, OpenTelemetryLoggingExporterBackpressureStrategy.DROP, 10);
    // The gate is closed, so the queue fills and later records meet the DROP strategy.
    emit(dropProvider, 10);
    dropping.gate.countDown();
    assertTrue(dropProvider.shutdown().join(10, TimeUnit.SECONDS).isSuccess());
    // Only records already held by the blocked export or waiting in the two-slot queue survive.
    // The range 2 to 4 allows for how many the worker took before the queue filled.
    assertTrue(dropping.exported.size() >= 2 && dropping.exported.size() <= 4, dropping.exported.toString());

    GatedExporter blocking = new GatedExporter();
    SdkLoggerProvider blockProvider = provider(blocking, OpenTelemetryLoggingExporterBackpressureStrategy.BLOCK, 10);
    Thread emitter = new Thread(() -> emit(blockProvider, 10));
    emitter.start();
    emitter.join(300);
    // After 300 ms the emitter must still be blocked on the full queue.
    assertTrue(emitter.isAlive());
    blocking.gate.countDown();
    emitter.join(10_000);
    assertTrue(blockProvider.shutdown().join(10, TimeUnit.SECONDS).isSuccess());
    // BLOCK loses nothing: all ten bodies arrive, in emission order.
    assertEquals(IntStream.range(0, 10).mapToObj(i -> "r" + i).toList(), blocking.exported);
  }

  @Test
  void flushExportsBeforeTheScheduleDelay() {
    GatedExporter exporter = new GatedExporter();
    exporter.gate.countDown();
    // A one-hour schedule delay means only forceFlush can explain the export asserted below.
    SdkLoggerProvider provider = provider(exporter, OpenTelemetryLoggingExporterBackpressureStrategy.BLOCK, 3_600_000);
    emit(provider, 2);
    assertTrue(provider.forceFlush().join(10, TimeUnit.SECONDS).isSuccess());
    assertEquals(List.of("r0", "r1"), exporter.exported);
    provider.shutdown().join(10, TimeUnit.SECONDS);
  }
}
