/*
 * Wraps another log record exporter so that each batch passed to export is first wrapped record by
 * record into every sniffer registered so far, then handed to the delegate. Flush, shutdown and
 * close go on to the delegate. Copy-on-write lists let export run while sniffers are added or
 * their records are read.
 */
package org.mule.runtime.logging.otel.impl.export.sniffer;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SniffedLogRecordExporter implements LogRecordExporter {

  private final LogRecordExporter delegate;
  /**
   * Holds one entry per call to getExportedLogRecordSniffer; entries are never removed.
   */
  private final List<InternalExportedLogRecordSniffer> exportedLogRecordSniffers = new CopyOnWriteArrayList<>();

  public SniffedLogRecordExporter(LogRecordExporter delegate) {
    this.delegate = delegate;
  }

  @Override
  public CompletableResultCode export(Collection<LogRecordData> logs) {
    // Sniffing runs before delegating, so records are captured even when the delegate's export
    // fails.
    exportedLogRecordSniffers.forEach(exportedLogRecordSniffer -> exportedLogRecordSniffer.sniff(logs));
    return delegate.export(logs);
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
    LogRecordExporter.super.close();
    delegate.close();
  }

  /**
   * Registers a new sniffer that sees only batches exported after this call; earlier records are
   * not replayed.
   */
  public ExportedLogRecordSniffer getExportedLogRecordSniffer() {
    InternalExportedLogRecordSniffer exportedLogRecordSniffer = new InternalExportedLogRecordSniffer();
    this.exportedLogRecordSniffers.add(exportedLogRecordSniffer);
    return exportedLogRecordSniffer;
  }

  private static class InternalExportedLogRecordSniffer implements ExportedLogRecordSniffer {

    private final List<SniffedLogRecord> sniffedLogRecords = new CopyOnWriteArrayList<>();

    public void sniff(Collection<LogRecordData> logs) {
      // Records are appended in batch order and wrapped rather than converted, so the getters read
      // the underlying data when called.
      logs.stream().map(InternalSniffedLogRecord::new).forEach(this.sniffedLogRecords::add);
    }

    @Override
    public List<SniffedLogRecord> getSniffedLogRecords() {
      // Returns the live list, so callers also see records added by later exports.
      return sniffedLogRecords;
    }

  }

  private static class InternalSniffedLogRecord implements SniffedLogRecord {

    private static final AttributeKey<String> SERVICE_NAME_KEY = AttributeKey.stringKey("service.name");

    LogRecordData sniffedLogRecord;

    public InternalSniffedLogRecord(LogRecordData sniffedLogRecord) {
      this.sniffedLogRecord = sniffedLogRecord;
    }

    @Override
    public String getBody() {
      // A record with no body yields an empty string instead of null.
      return sniffedLogRecord.getBodyValue() != null ? sniffedLogRecord.getBodyValue().asString() : "";
    }

    @Override
    public String getSpanId() {
      return sniffedLogRecord.getSpanContext().getSpanId();
    }

    @Override
    public String getTraceId() {
      return sniffedLogRecord.getSpanContext().getTraceId();
    }

    @Override
    public String getSeverity() {
      return sniffedLogRecord.getSeverity().toString();
    }

    @Override
    public String getServiceName() {
      // Reads service.name from the record's resource, not from the record's own attributes.
      return sniffedLogRecord.getResource().getAttribute(SERVICE_NAME_KEY);
    }
  }
}
