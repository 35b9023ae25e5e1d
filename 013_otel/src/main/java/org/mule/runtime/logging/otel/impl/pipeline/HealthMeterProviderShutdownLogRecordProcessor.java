package org.mule.runtime.logging.otel.impl.pipeline;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.ReadWriteLogRecord;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;

import java.util.List;

/**
 * Ties the lifecycle of the extra health {@link SdkMeterProvider}s of a logging SDK to its logger provider: records pass
 * untouched, and flushing or shutting down the logger provider flushes or shuts down those meter providers.
 */
public final class HealthMeterProviderShutdownLogRecordProcessor implements LogRecordProcessor {

  private final List<SdkMeterProvider> meterProviders;

  public HealthMeterProviderShutdownLogRecordProcessor(List<SdkMeterProvider> meterProviders) {
    this.meterProviders = List.copyOf(meterProviders);
  }

  @Override
  public void onEmit(Context context, ReadWriteLogRecord logRecord) {}

  @Override
  public CompletableResultCode forceFlush() {
    return CompletableResultCode.ofAll(meterProviders.stream().map(SdkMeterProvider::forceFlush).toList());
  }

  @Override
  public CompletableResultCode shutdown() {
    return CompletableResultCode.ofAll(meterProviders.stream().map(SdkMeterProvider::shutdown).toList());
  }
}
