package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.lang.System.lineSeparator;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.metrics.api.snapshot.InProcessMetricsReader;
import org.mule.runtime.metrics.api.snapshot.MetricMeasurement;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;

/**
 * Troubleshooting operation that reports the error breakdown collected via OpenTelemetry metrics, per deployed application.
 * <p>
 * The in-process metrics reader is looked up per application in the artifact registry under the name
 * {@code _muleInProcessMetricsReader}. When no reader is found, or the registered reader is the no-op one, the operation
 * reports that no metrics were collected.
 * </p>
 */
public class ErrorMetricsOperation implements TroubleshootingOperation {

  /** Name of this operation. */
  public static final String ERROR_METRICS_OPERATION_NAME = "errorMetrics";

  /** The description of the {@link #ERROR_METRICS_OPERATION_NAME} troubleshooting operation. */
  public static final String ERROR_METRICS_OPERATION_DESCRIPTION =
      "Error counts collected via OpenTelemetry metrics, broken down by error type and failing component, per deployed application";

  /** Value reported when an error is recorded without a {@code mule.error.type} attribute. */
  static final String UNKNOWN_ERROR_TYPE = "MULE:UNKNOWN";

  /** Label used when an error could not be attributed to a specific connector operation or component location. */
  static final String UNATTRIBUTED_COMPONENT = "(unattributed)";

  /** Message reported for applications that have no OTel reader. */
  static final String METRICS_NOT_ENABLED_MESSAGE = "OTel metrics not enabled - no error metrics collected.";

  private static final TroubleshootingOperationDefinition DEFINITION =
      TroubleshootingOperationDefinition.of(ERROR_METRICS_OPERATION_NAME, ERROR_METRICS_OPERATION_DESCRIPTION);

  /** Source of the deployed applications whose in-process metrics readers are consulted. */
  private final DeploymentService deploymentService;

  /**
   * @param deploymentService the deployment service, used to obtain the current deployed applications.
   */
  public ErrorMetricsOperation(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return DEFINITION;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    return (arguments, writer) -> {

      // The header is written before anything is checked, so it appears even when no applications
      // are deployed.
      writer.write("=== Error Metrics (OpenTelemetry) ===" + lineSeparator());
      writer.write("Only populated when OTel meter export is enabled" + lineSeparator());
      writer.write("(mule.openTelemetry.meter.exporter.enabled=true)." + lineSeparator());
      writer.write(lineSeparator());

      final List<Application> applications = deploymentService.getApplications();
      // An empty application list ends the report after the header, with no per-application
      // sections.
      if (applications.isEmpty()) {
        writer.write("No applications deployed." + lineSeparator());
        return;
      }

      for (Application application : applications) {
        writeErrorMetricsFor(application, writer);
      }
    };
  }

  /**
   * Writes the error counts collected for a single application's artifact, or a note that no metrics were collected when the
   * application has no OTel reader.
   */
  private static void writeErrorMetricsFor(Application application, Writer writer) throws IOException {
    writer.write("Application: " + application.getArtifactName() + lineSeparator());

    final Optional<InProcessMetricsReader> reader = lookupReader(application)
        // a registered no-op reader is equivalent to absent: report metrics as not enabled
        .filter(candidate -> candidate != InProcessMetricsReader.NO_OP);
    if (reader.isEmpty()) {
      writer.write("  " + METRICS_NOT_ENABLED_MESSAGE + lineSeparator());
      // Each application block ends with a blank line, including this early exit, so consecutive
      // applications stay visually separated.
      writer.write(lineSeparator());
      return;
    }

    // LinkedHashMap keeps keys in the order they first appear in the collected measurements, and
    // writeTable prints them in that order, unsorted.
    final Map<String, Long> byErrorType = new LinkedHashMap<>();
    final Map<String, Long> byComponent = new LinkedHashMap<>();
    long total = 0;
    // Only "error-count" measurements from the "org.mule.runtime.errors" meter are counted, so the
    // total and both tables cover exactly the same measurements. Anything else the reader returns
    // is skipped.
    for (MetricMeasurement measurement : reader.get().collect()) {
      if (!"org.mule.runtime.errors".equals(measurement.getMeterName())
          || !"error-count".equals(measurement.getInstrumentName())) {
        continue;
      }
      final long value = measurement.getValue().asLong();
      total += value;
      // Measurements that resolve to the same key are summed. Two measurements of 3 and 4 with the
      // same error type give one row of 7.
      byErrorType.merge(errorTypeOf(measurement), value, Long::sum);
      byComponent.merge(componentOf(measurement), value, Long::sum);
    }

    writer.write("  Total errors: " + total + lineSeparator());
    writeTable(writer, "By error type:", byErrorType);
    writeTable(writer, "By failing component:", byComponent);
    writer.write(lineSeparator());
  }

  /**
   * Looks up the per-application in-process metrics reader bean, an {@link Optional#empty()} when the application carries no
   * artifact context or registry, or when no reader is registered.
   */
  private static Optional<InProcessMetricsReader> lookupReader(Application application) {
    final ArtifactContext artifactContext = application.getArtifactContext();
    // A missing artifact context or registry is reported the same as a missing reader: metrics not
    // enabled.
    if (artifactContext == null) {
      return Optional.empty();
    }
    final Registry registry = artifactContext.getRegistry();
    if (registry == null) {
      return Optional.empty();
    }
    return registry.lookupByName("_muleInProcessMetricsReader");
  }

  /** The {@code mule.error.type} of a measurement, or {@value #UNKNOWN_ERROR_TYPE} when absent. */
  private static String errorTypeOf(MetricMeasurement measurement) {
    final String errorType = measurement.getAttributes().get("mule.error.type");
    // Errors recorded without a type are grouped under a single key, not dropped, so the total
    // still matches the sum of the rows.
    return errorType != null ? errorType : UNKNOWN_ERROR_TYPE;
  }

  /**
   * The failing component of a measurement - {@code mule.connector.namespace:mule.operation.name} plus the component location
   * ({@code mule.component.location}) when present. Returns {@value #UNATTRIBUTED_COMPONENT} only when every such attribute is
   * absent.
   */
  private static String componentOf(MetricMeasurement measurement) {
    final Map<String, String> attributes = measurement.getAttributes();
    final String namespace = attributes.get("mule.connector.namespace");
    final String operation = attributes.get("mule.operation.name");
    final String location = attributes.get("mule.component.location");
    if (namespace == null && operation == null && location == null) {
      return UNATTRIBUTED_COMPONENT;
    }
    final StringBuilder component = new StringBuilder();
    // If only one of namespace or operation is present, the other is shown as "?". A namespace
    // "http" with no operation and a location gives "http:?" followed by a space and the location.
    // A location alone is used as it stands.
    if (namespace != null || operation != null) {
      component.append(namespace != null ? namespace : "?").append(':').append(operation != null ? operation : "?");
    }
    if (location != null) {
      if (component.length() > 0) {
        component.append(' ');
      }
      component.append(location);
    }
    return component.toString();
  }

  /** Writes a titled table of key/count rows in the map's iteration order; the title is still written when the table is empty. */
  private static void writeTable(Writer writer, String title, Map<String, Long> countsByKey) throws IOException {
    writer.write("  " + title + lineSeparator());
    if (countsByKey.isEmpty()) {
      writer.write("    (none)" + lineSeparator());
      return;
    }
    for (Map.Entry<String, Long> entry : countsByKey.entrySet()) {
      writer.write(row(entry.getKey(), entry.getValue()));
    }
  }

  /** A single {@code label ..... count} row with a dot leader aligning the counts in a column. */
  private static String row(String label, long value) {
    final int leaderColumn = 50;
    final StringBuilder row = new StringBuilder("    ").append(label).append(' ');
    // Dots pad the row to 50 characters. A 10-character label makes 15 characters with its indent
    // and space, so 35 dots follow. A label of 46 or more characters gets no dots, and its count
    // is pushed further right.
    while (row.length() < leaderColumn) {
      row.append('.');
    }
    return row.append(' ').append(value).append(lineSeparator()).toString();
  }
}
