/*
 * Provides one shared exporter for a disabled logging exporter: it discards every batch and
 * reports success straight away, so the SDK pipeline around it runs unchanged.
 */
package org.mule.runtime.logging.otel.impl.pipeline;

import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.Collection;

/**
 * The exporter of a disabled logging exporter: it accepts every record and sends nothing.
 */
public final class NoOpLogRecordExporter implements LogRecordExporter {

  /**
   * The exporter is stateless, so one instance serves every caller, and the private constructor
   * keeps it the only instance.
   */
  private static final NoOpLogRecordExporter INSTANCE = new NoOpLogRecordExporter();

  private NoOpLogRecordExporter() {}

  public static NoOpLogRecordExporter getInstance() {
    return INSTANCE;
  }

  @Override
  public CompletableResultCode export(Collection<LogRecordData> logs) {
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
