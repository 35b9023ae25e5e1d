/*
 * Defines a read-only string view of one captured log record.
 */
package org.mule.runtime.logging.otel.impl.export.sniffer;

public interface SniffedLogRecord {

  String getBody();
  String getSpanId();
  String getTraceId();
  String getSeverity();
  String getServiceName();
}
