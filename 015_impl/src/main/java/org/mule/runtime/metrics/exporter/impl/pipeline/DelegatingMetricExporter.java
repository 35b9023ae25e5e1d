package org.mule.runtime.metrics.exporter.impl.pipeline;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.MemoryMode;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link MetricExporter} that forwards every call to an internal delegate which can be swapped atomically at any time,
 * without recreating the exporter. Instances are created once with an initial delegate and can then be updated by calling
 * {@link #swapDelegate(MetricExporter)}: subsequent invocations of {@link #export}, {@link #flush} or {@link #shutdown} will
 * be forwarded to the new delegate.
 *
 * <p>{@link #getAggregationTemporality}, {@link #getDefaultAggregation} and {@link #getMemoryMode} are snapshotted from the
 * initial delegate at construction time, so the caller must only swap the delegate between exporter instances whose
 * {@code getAggregationTemporality}, {@code getDefaultAggregation} and {@code getMemoryMode} agree, otherwise the cached
 * values will silently diverge from the new delegate's behaviour.
 *
 * <p>Keeping the delegate in an {@link AtomicReference} makes the swap visible to every subsequent forwarded call across
 * threads.
 */
class DelegatingMetricExporter implements MetricExporter {

  private final AtomicReference<MetricExporter> delegate;
  /**
   * Written only in the constructor and read-only afterwards.
   */
  private final Map<InstrumentType, AggregationTemporality> aggregationTemporalities;
  private final Map<InstrumentType, Aggregation> defaultAggregations;
  private final MemoryMode memoryMode;

  /**
   * Creates a new {@link DelegatingMetricExporter} forwarding to {@code initialDelegate}. The property methods
   * ({@link #getAggregationTemporality}, {@link #getDefaultAggregation}, {@link #getMemoryMode}) are snapshotted from
   * {@code initialDelegate} at construction time.
   */
  DelegatingMetricExporter(MetricExporter initialDelegate) {
    this.delegate = new AtomicReference<>(Objects.requireNonNull(initialDelegate, "initialDelegate must not be null"));
    this.aggregationTemporalities = new EnumMap<>(InstrumentType.class);
    this.defaultAggregations = new EnumMap<>(InstrumentType.class);
    // Every InstrumentType is captured up front, so later property lookups never call a delegate
    // and never see a swapped one.
    for (InstrumentType instrumentType : InstrumentType.values()) {
      aggregationTemporalities.put(instrumentType, initialDelegate.getAggregationTemporality(instrumentType));
      defaultAggregations.put(instrumentType, initialDelegate.getDefaultAggregation(instrumentType));
    }
    this.memoryMode = initialDelegate.getMemoryMode();
  }

  /**
   * Atomically replaces the current delegate with {@code newDelegate} and returns the previous one, which is not shut down
   * here. Concurrent invocations of {@link #export}, {@link #flush} or {@link #shutdown} are safe: each invocation reads the
   * delegate reference once at entry, so a call that started before this swap completes against the previous delegate.
   *
   * @param newDelegate the new delegate to forward to; must not be {@code null}
   * @return the previously installed delegate
   * @throws NullPointerException if {@code newDelegate} is {@code null}
   */
  MetricExporter swapDelegate(MetricExporter newDelegate) {
    // getAndSet hands back the old delegate, and the caller must shut it down, because neither
    // this method nor shutdown() here ever touches it again.
    return delegate.getAndSet(Objects.requireNonNull(newDelegate, "newDelegate must not be null"));
  }

  @Override
  public CompletableResultCode export(Collection<MetricData> metrics) {
    // The reference is read once per call, so a concurrent swap affects only later calls.
    return delegate.get().export(metrics);
  }

  @Override
  public CompletableResultCode flush() {
    return delegate.get().flush();
  }

  @Override
  public CompletableResultCode shutdown() {
    // Shuts down only the delegate installed at the time of the call; swapped-out delegates are
    // left alone.
    return delegate.get().shutdown();
  }

  @Override
  public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
    // Answered from the construction-time snapshot, not from the current delegate.
    return aggregationTemporalities.get(instrumentType);
  }

  @Override
  public Aggregation getDefaultAggregation(InstrumentType instrumentType) {
    return defaultAggregations.get(instrumentType);
  }

  @Override
  public MemoryMode getMemoryMode() {
    return memoryMode;
  }
}
