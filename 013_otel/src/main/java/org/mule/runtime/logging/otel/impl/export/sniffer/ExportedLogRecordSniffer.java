/*
 * Defines a source of log records captured as they are exported.
 */
package org.mule.runtime.logging.otel.impl.export.sniffer;

import java.util.List;

public interface ExportedLogRecordSniffer {

  List<SniffedLogRecord> getSniffedLogRecords();

}
