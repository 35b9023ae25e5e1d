/*
 * Holds system property names for the OpenTelemetry exporter; the instance id constant expands to
 * mule.openTelemetry.exporter.resource.container.service.instance.id.
 */
package org.mule.runtime.module.observability.otel;

public final class OpenTelemetryExporterConfigurationProperties {

  private static final String MULE_OPEN_TELEMETRY_EXPORTER = "mule.openTelemetry.exporter";

  public static final String MULE_OPEN_TELEMETRY_EXPORTER_RESOURCE_CONTAINER_SERVICE_INSTANCE_ID =
      MULE_OPEN_TELEMETRY_EXPORTER + ".resource.container.service.instance.id";

  private OpenTelemetryExporterConfigurationProperties() {}

}
