package org.mule.runtime.metrics.exporter.impl.pipeline;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.Data;
import io.opentelemetry.sdk.metrics.data.DelegatingMetricData;
import io.opentelemetry.sdk.metrics.data.DoublePointData;
import io.opentelemetry.sdk.metrics.data.GaugeData;
import io.opentelemetry.sdk.metrics.data.HistogramData;
import io.opentelemetry.sdk.metrics.data.HistogramPointData;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.data.MetricDataType;
import io.opentelemetry.sdk.metrics.data.SumData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.resources.Resource;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Skeleton for {@link MetricExporter} decorators that transform a batch of {@link MetricData} before delegating to an inner
 * exporter.
 *
 * <p>A transformed metric mirrors the original one with a new {@link Resource} and, when needed, new data points. This class
 * owns that reconstruction, the warn-once policy for unsupported and unknown metric types, the {@code export(Collection)}
 * failure wrapper and the delegating {@code flush}/{@code shutdown}/{@code close}/{@code getAggregationTemporality} methods, so a
 * subclass only supplies its own {@link #transform(Collection) transform} over the raw batch plus the user-facing log messages.
 */
abstract class AbstractMetricExporterDecorator implements MetricExporter {

  private final MetricExporter delegate;
  protected final Logger logger;
  // Instrument names for which the warn-once policy has already fired. A name is inserted only on the path that actually
  // logs a warning, i.e. when an unsupported type is hit while the logger is at WARN; when WARN is disabled the set is
  // never touched, so a later WARN-enabled call still gets its warning.
  private final Set<String> warnedInstruments = ConcurrentHashMap.newKeySet();

  /**
   * Both arguments are required; a null fails with NullPointerException at construction.
   */
  AbstractMetricExporterDecorator(MetricExporter delegate, Logger logger) {
    this.delegate = Objects.requireNonNull(delegate, "delegate must not be null");
    this.logger = Objects.requireNonNull(logger, "logger must not be null");
  }

  /**
   * Final, so every subclass shares the same failure and empty-batch handling and customizes only
   * transform and the messages.
   */
  @Override
  public final CompletableResultCode export(Collection<MetricData> metrics) {
    final Collection<MetricData> processed;
    // Only the transform is guarded. A RuntimeException from it fails this cycle with a warning,
    // while anything thrown by delegate.export below propagates to the caller.
    try {
      processed = transform(metrics);
      // An empty batch, for example one where every metric was dropped, is reported as success
      // without calling the delegate.
      if (processed.isEmpty()) {
        return CompletableResultCode.ofSuccess();
      }
    } catch (RuntimeException e) {
      logger.warn(exportFailureMessage(), e);
      return CompletableResultCode.ofFailure();
    }

    return delegate.export(processed);
  }

  @Override
  public CompletableResultCode flush() {
    return delegate.flush();
  }

  @Override
  public CompletableResultCode shutdown() {
    return delegate.shutdown();
  }

  @Override
  public void close() {
    delegate.close();
  }

  /**
   * Reports the delegate's temporality unchanged; this decorator does not alter it.
   */
  @Override
  public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
    return delegate.getAggregationTemporality(instrumentType);
  }

  /**
   * Transforms one batch of collected metrics.
   *
   * @param metrics the raw collected metrics
   * @return the transformed batch to forward to the delegate
   */
  protected abstract Collection<MetricData> transform(Collection<MetricData> metrics);

  /** User-facing warn message logged when {@link #transform(Collection) transform} throws. */
  protected abstract String exportFailureMessage();

  /**
   * Applies the warn-once policy for an unsupported or unknown metric type.
   *
   * <p>Returns true once per distinct {@code instrumentName}, registering the name in the warn-once set, and always for a
   * {@code null} name. The drop/skip decision does not depend on it.
   *
   * @param instrumentName the metric name, or null
   * @return true when the metric has not been warned for yet
   */
  protected final boolean shouldWarnOnce(String instrumentName) {
    // A set built on ConcurrentHashMap rejects null elements, so a null name skips the set and
    // warns on every occurrence instead.
    return instrumentName == null || warnedInstruments.add(instrumentName);
  }

  /**
   * Mirrors {@code original} with a new {@link Resource} and, unless {@code points} is {@link #IDENTITY}, a new {@link Data}
   * body built from the mapped points.
   *
   * @param original the original metric whose other fields are mirrored onto the new instance
   * @param resource pre-merged resource to return from {@link DelegatingMetricData#getResource()}
   * @param points mapper holding the transformation rules
   * @return a new {@link MetricData} that mirrors {@code original} but with caller-transformed data and {@code resource}, or
   *         {@code null} if the body cannot be reconstructed without losing data
   */
  protected final MetricData rebuild(MetricData original, Resource resource, PointMapper points) {
    // Compared by identity. With IDENTITY the original Data object is reused and only the resource
    // is replaced.
    if (points == IDENTITY) {
      return new DelegatingMetricData(original) {

        @Override
        public Resource getResource() {
          return resource;
        }
      };
    }
    Data<?> newData = rebuildData(original, points);
    // A null body means this metric type cannot be rebuilt, and the caller drops the metric
    // instead of forwarding it.
    if (newData == null) {
      return null;
    }
    return new DelegatingMetricData(original) {

      @Override
      public Resource getResource() {
        return resource;
      }

      @Override
      public Data<?> getData() {
        return newData;
      }
    };
  }

  /**
   * Returns null for SUMMARY, EXPONENTIAL_HISTOGRAM and any unlisted type, warning at most once
   * per name and only when WARN is enabled.
   */
  private Data<?> rebuildData(MetricData original, PointMapper points) {
    switch (original.getType()) {
      case LONG_GAUGE:
        return GaugeData.createLongGaugeData(points.mapLong(original.getLongGaugeData().getPoints()));
      case DOUBLE_GAUGE:
        return GaugeData.createDoubleGaugeData(points.mapDouble(original.getDoubleGaugeData().getPoints()));
      case LONG_SUM:
        // Sums and histograms keep their original monotonicity and temporality; only the points
        // pass through the mapper.
        return SumData.createLongSumData(original.getLongSumData().isMonotonic(),
                                         original.getLongSumData().getAggregationTemporality(),
                                         points.mapLong(original.getLongSumData().getPoints()));
      case DOUBLE_SUM:
        return SumData.createDoubleSumData(original.getDoubleSumData().isMonotonic(),
                                           original.getDoubleSumData().getAggregationTemporality(),
                                           points.mapDouble(original.getDoubleSumData().getPoints()));
      case HISTOGRAM:
        return HistogramData.create(original.getHistogramData().getAggregationTemporality(),
                                    points.mapHistogram(original.getHistogramData().getPoints()));
      case SUMMARY:
      case EXPONENTIAL_HISTOGRAM:
        // Logs at most once per metric name, but the metric is still dropped on every cycle.
        if (logger.isWarnEnabled() && shouldWarnOnce(original.getName())) {
          // Gated on isWarnEnabled so the warn-once set is only touched when the warning is actually logged.
          logger.warn(unsupportedTypeMessage(), original.getName(), original.getType(),
                      original.getType() == MetricDataType.SUMMARY ? "SummaryPointData" : "ExponentialHistogramPointData");
        }
        // The data cannot be rebuilt without losing its attributes.
        return null;
      default:
        // Defensive: a type this code does not handle is dropped rather than exported un-enriched.
        if (logger.isWarnEnabled() && shouldWarnOnce(original.getName())) {
          logger.warn(unknownTypeMessage(), original.getName(), original.getType());
        }
        return null;
    }
  }

  /** User-facing warn message logged when rebuilding a SUMMARY/EXPONENTIAL_HISTOGRAM. */
  protected abstract String unsupportedTypeMessage();

  /** User-facing warn message logged when rebuilding an unknown {@code MetricDataType}. */
  protected abstract String unknownTypeMessage();

  /**
   * Maps the data points of a metric, with one method per supported point type.
   */
  interface PointMapper {

    /**
     * Transforms the long-typed points of a GAUGE or SUM metric.
     *
     * @param points the original long points
     * @return a new collection of points mapped by the transformation
     */
    Collection<LongPointData> mapLong(Collection<? extends LongPointData> points);

    /**
     * Transforms the double-typed points of a GAUGE or SUM metric.
     *
     * @param points the original double points
     * @return a new collection of points mapped by the transformation
     */
    Collection<DoublePointData> mapDouble(Collection<? extends DoublePointData> points);

    /**
     * Transforms the points of a HISTOGRAM metric.
     *
     * @param points the original histogram points
     * @return a new collection of points mapped by the transformation
     */
    Collection<HistogramPointData> mapHistogram(Collection<? extends HistogramPointData> points);
  }

  // Sentinel: rebuild() detects it by identity and skips body reconstruction, so calling any of its methods is a
  // programming error.
  static final PointMapper IDENTITY = new PointMapper() {

    @Override
    public Collection<LongPointData> mapLong(Collection<? extends LongPointData> points) {
      throw new AssertionError(IDENTITY_SENTINEL_MESSAGE);
    }

    @Override
    public Collection<DoublePointData> mapDouble(Collection<? extends DoublePointData> points) {
      throw new AssertionError(IDENTITY_SENTINEL_MESSAGE);
    }

    @Override
    public Collection<HistogramPointData> mapHistogram(Collection<? extends HistogramPointData> points) {
      throw new AssertionError(IDENTITY_SENTINEL_MESSAGE);
    }
  };

  private static final String IDENTITY_SENTINEL_MESSAGE =
      "IDENTITY is a sentinel; rebuild() short-circuits on points == IDENTITY before mapping.";
}
