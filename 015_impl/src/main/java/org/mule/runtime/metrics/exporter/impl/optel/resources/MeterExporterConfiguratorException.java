package org.mule.runtime.metrics.exporter.impl.optel.resources;

/**
 * A meter exporter that cannot be configured as declared.
 */
public class MeterExporterConfiguratorException extends RuntimeException {

  public MeterExporterConfiguratorException(String message, Throwable cause) {
    super(message, cause);
  }
}
