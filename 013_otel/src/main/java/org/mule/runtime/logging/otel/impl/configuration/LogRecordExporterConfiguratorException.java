package org.mule.runtime.logging.otel.impl.configuration;

/**
 * A logging exporter that cannot be configured as declared.
 */
public class LogRecordExporterConfiguratorException extends RuntimeException {

  public LogRecordExporterConfiguratorException(String message) {
    super(message);
  }

  public LogRecordExporterConfiguratorException(Throwable cause) {
    super(cause);
  }
}
