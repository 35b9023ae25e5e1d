package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.lang.System.lineSeparator;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingExporterConfigurationProvider;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Renders the effective OpenTelemetry exporter configuration (tracing, metrics, logging) for container and deployed
/// apps.
///
/// A signal configuration may declare multiple exporters as scoped configurations under its `.exporters` key; each
/// entry is then listed numbered. Otherwise the root configuration is listed as the single exporter.
///
/// The container-level logging exporter is rendered alongside the per-app tracing and metrics exporters.
///
/// Sensitive material is redacted: exporter endpoint userinfo (`user:password@host`) is stripped via
/// [RenderingUtils#redactUserInfo]; custom headers are reduced to a count (their values may contain auth tokens or API
/// keys); enrichment / filtering rule lists are reduced to a count (`enrichmentRules: N`, `filteringRules: N`) since
/// their content can carry secrets; and the metrics TLS keystore / truststore passwords are reduced to a presence flag
/// (`(omitted)`).
public class OtelExportersStateOperation implements TroubleshootingOperation {

  /// Name of the operation.
  public static final String EXPORTERS_STATE_OPERATION_NAME = "exportersState";

  /// Description of the operation.
  public static final String EXPORTERS_STATE_OPERATION_DESCRIPTION =
      "Collects the effective OpenTelemetry exporters (tracing, metrics and logging) configured for each deployed "
          + "application, including every endpoint declared for multi-endpoint export.";

  /// Name of the single optional argument — restricts the collection to a given application name.
  public static final String APPLICATION_ARGUMENT_NAME = "application";

  /// Description of the optional argument.
  public static final String APPLICATION_ARGUMENT_DESCRIPTION =
      "Application to collect exporters' configuration from. If absent, all applications are included.";

  /// Placeholder rendered in place of sensitive values.
  private static final String OMITTED = "(omitted)";
  private static final String LABEL_NAME = "name";
  private static final String LABEL_ENABLED = "enabled";
  private static final String LABEL_TYPE = "type";
  private static final String LABEL_ENDPOINT = "endpoint";
  private static final String LABEL_COMPRESSION = "compression";
  private static final String LABEL_TLS_ENABLED = "tls.enabled";
  private static final String LABEL_TLS_CERTIFICATES_STRATEGY = "tls.certificatesStrategy";
  private static final String LABEL_RESOURCE_SERVICE_NAME = "resource.service.name";
  private static final String LABEL_RESOURCE_SERVICE_NAMESPACE = "resource.service.namespace";
  // Exporter-local enrichment / filtering rule lists are reduced to a count (`enrichmentRules: N`,
  // `filteringRules: N`) instead of being echoed verbatim, since the rule expressions may carry secrets.
  private static final String LABEL_ENRICHMENT_RULES = "enrichmentRules";

  /**
   * Built once and shared by every instance, since it depends only on constants.
   */
  private static final TroubleshootingOperationDefinition DEFINITION = createDefinition();

  private final DeploymentService deploymentService;
  private final Logger logger;
  /// Supplied lazily so that {@link OpenTelemetryLoggingExporterConfigurationProvider#getContainerLoggingExporterConfiguration()}
  /// is only invoked once the callback returned by {@link #getCallback()} actually runs.
  private final Supplier<ObservabilitySignalConfiguration> containerLoggingConfigSupplier;

  public OtelExportersStateOperation(DeploymentService deploymentService) {
    this(deploymentService, LoggerFactory.getLogger(OtelExportersStateOperation.class.getName()));
  }

  OtelExportersStateOperation(DeploymentService deploymentService, Logger logger) {
    this(deploymentService, logger,
         OpenTelemetryLoggingExporterConfigurationProvider::getContainerLoggingExporterConfiguration);
  }

  /// Test-friendly constructor allowing a custom container logging configuration supplier.
  OtelExportersStateOperation(DeploymentService deploymentService,
                              Logger logger,
                              Supplier<ObservabilitySignalConfiguration> containerLoggingConfigSupplier) {
    this.deploymentService = deploymentService;
    this.logger = logger;
    this.containerLoggingConfigSupplier = containerLoggingConfigSupplier;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return DEFINITION;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The container logging section is always written first, even when the requested application
    // is missing, and a blank line separates it from the per-app sections.
    return (arguments, writer) -> {
      writeContainerLogging(writer);
      writer.write(System.lineSeparator());

      String applicationName = arguments.get(APPLICATION_ARGUMENT_NAME);
      // An absent argument means every deployed application; a name that matches nothing prints a
      // message instead of failing.
      if (applicationName == null) {
        writeForAll(writer);
      } else {
        Application application = deploymentService.findApplication(applicationName);
        if (application == null) {
          writer.write("Application '" + applicationName + "' not found." + lineSeparator());
        } else {
          writeFor(application, writer);
        }
      }
    };
  }

  private void writeForAll(Writer writer) throws IOException {
    List<Application> applications = safeApplications();
    if (applications.isEmpty()) {
      writer.write("No applications deployed." + lineSeparator());
      return;
    }
    for (Application application : applications) {
      writeFor(application, writer);
    }
  }

  /// Wraps {@link DeploymentService#getApplications()} so a runtime failure is logged and treated as no applications
  /// instead of propagating. Mirrors the per-signal fallback in [#writeSignal].
  private List<Application> safeApplications() {
    try {
      List<Application> applications = deploymentService.getApplications();
      // A null application list is handled like an empty one, so writeForAll prints "No
      // applications deployed.".
      return applications == null ? Collections.emptyList() : applications;
    } catch (Throwable t) {
      logger.info("Failed to enumerate deployed applications", t);
      return Collections.emptyList();
    }
  }

  /// Renders the container-level OpenTelemetry logging exporter. Unlike the per-app sections, this is not tied to an
  /// {@link Application} — it is read from the container-side provider.
  private void writeContainerLogging(Writer writer) throws IOException {
    String header = "Container exporters";
    // The underline matches the header length, e.g. 19 dashes under "Container exporters".
    writer.write(header + lineSeparator() + StringUtils.leftPad("", header.length(), "-") + lineSeparator());

    // Signal names sit one level in, their content one level further, and exporter blocks two
    // levels below the signal name.
    Indenter signalIndent = new Indenter().child();
    writeSignal(writer, signalIndent, "Logging",
                () -> exportersOf(containerLoggingConfigSupplier.get(),
                                  "mule.openTelemetry.logging.exporter.exporters"),
                this::renderLoggingExporter);
  }

  private void writeFor(Application application, Writer writer) throws IOException {
    String header = "Exporters for application '" + application.getArtifactName() + "'";
    writer.write(header + lineSeparator() + StringUtils.leftPad("", header.length(), "-") + lineSeparator());

    ArtifactContext artifactContext = application.getArtifactContext();
    // Without an artifact context there is no registry to query, so the tracing and metrics
    // sections are skipped; the two line separators end the section the same way the one after the
    // signals does.
    if (artifactContext == null) {
      writer.write("Application is not started \u2014 no artifact context available." + lineSeparator() + lineSeparator());
      return;
    }
    Registry registry = artifactContext.getRegistry();
    if (registry == null) {
      writer.write("(no registry available)" + lineSeparator() + lineSeparator());
      return;
    }

    Indenter signalIndent = new Indenter().child();
    writeSignal(writer, signalIndent, "Tracing",
                () -> exportersOf(lookupSignalConfiguration(registry, "_muleSpanExporterConfiguration"),
                                  "mule.openTelemetry.tracer.exporter.exporters"),
                this::renderTracingExporter);
    writeSignal(writer, signalIndent, "Metrics",
                () -> exportersOf(lookupSignalConfiguration(registry, "_muleMeterExporterConfiguration"),
                                  "mule.openTelemetry.meter.exporter.exporters"),
                this::renderMetricsExporter);
    // Blank line separates this application's block from the next one.
    writer.write(lineSeparator());
  }

  private static ObservabilitySignalConfiguration lookupSignalConfiguration(Registry registry, String registryKey) {
    // An absent registry entry becomes null, which exportersOf turns into "(not configured)".
    return registry.<ObservabilitySignalConfiguration>lookupByName(registryKey).orElse(null);
  }

  /// Renders a single OpenTelemetry signal block: an `exporters: <count>` line followed by each exporter as a
  /// numbered mini-block (`[N] ...`).
  private void writeSignal(Writer writer,
                           Indenter indent,
                           String signalName,
                           ExporterSupplier exportersSupplier,
                           ExporterRenderer renderer)
      throws IOException {
    writer.write(indent + signalName + ":" + lineSeparator());
    // Two outcomes stay distinct: a supplier that throws renders "(not available: ...)", while an
    // empty Optional renders "(not configured)".
    Optional<List<ObservabilitySignalConfiguration>> exporters;
    try {
      exporters = exportersSupplier.get();
    } catch (Throwable t) {
      // Per-signal fallback so a failure in one supplier does not hide the other signals.
      logger.info("Failed to resolve {} exporter configuration", signalName, t);
      writer.write(indent.child() + "(not available: " + RenderingUtils.reason(t) + ")" + lineSeparator());
      return;
    }
    if (exporters.isEmpty()) {
      writer.write(indent.child() + "(not configured)" + lineSeparator());
      return;
    }
    List<ObservabilitySignalConfiguration> exporterList = exporters.get();
    // The count is written before any block, so it includes exporters whose rendering later fails.
    writer.write(indent.child() + "exporters: " + exporterList.size() + lineSeparator());

    Indenter exporterIndent = indent.child().child();
    // Indices are zero-based and follow list order, so the first exporter is "[0]".
    for (int i = 0; i < exporterList.size(); i++) {
      try {
        List<String> fields = renderer.render(exporterList.get(i));
        writeExporterBlock(writer, exporterIndent, i, fields);
      } catch (Throwable t) {
        // Per-exporter fallback so a malformed entry does not abort the remaining exporter blocks for the signal.
        logger.info("Failed to render {} exporter[{}]", signalName, i, t);
        writer.write(exporterIndent + "[" + i + "] (not available: " + RenderingUtils.reason(t) + ")" + lineSeparator());
      }
    }
  }

  private static void writeExporterBlock(Writer writer,
                                         Indenter indent,
                                         int index,
                                         List<String> fields)
      throws IOException {
    // An exporter with no present fields still gets a bare index line, keeping the numbering in
    // step with the count.
    if (fields.isEmpty()) {
      writer.write(indent + "[" + index + "]" + lineSeparator());
      return;
    }
    String prefix = "[" + index + "] ";
    // Continuation lines are padded by the prefix length so fields line up under the first one;
    // "[0] " adds 4 spaces, "[10] " adds 5.
    String continuationIndent = indent + StringUtils.leftPad("", prefix.length(), " ");
    writer.write(indent + prefix + fields.get(0) + lineSeparator());
    for (int i = 1; i < fields.size(); i++) {
      writer.write(continuationIndent + fields.get(i) + lineSeparator());
    }
  }

  private static Optional<List<ObservabilitySignalConfiguration>> exportersOf(ObservabilitySignalConfiguration cfg,
                                                                              String exportersKey) {
    // Only a missing configuration yields an empty Optional; a present one always yields a list.
    if (cfg == null) {
      return Optional.empty();
    }
    try {
      // Scoped exporters take precedence; the root configuration is used only when the exporters
      // key has no scopes.
      if (cfg.hasConfigurationScopes(exportersKey)) {
        return Optional.of(cfg.getConfigurationScopes(exportersKey));
      }
    } catch (UnsupportedOperationException ignored) {
      // Scopes not supported for the exporter list key — treat it as a single exporter.
    }
    // Single-scope shape: the root configuration carries the exporter fields directly.
    return Optional.of(List.of(cfg));
  }

  /**
   * Fields appear in call order and a null value omits its line, so an exporter with nothing set
   * renders as an empty list.
   */
  private List<String> renderTracingExporter(ObservabilitySignalConfiguration cfg) {
    List<String> fields = new ArrayList<>();
    addIfPresent(fields, LABEL_NAME, cfg.getStringValue("mule.openTelemetry.tracer.exporter.name"));
    addIfPresent(fields, LABEL_ENABLED, cfg.getStringValue("mule.openTelemetry.tracer.exporter.enabled"));
    addIfPresent(fields, LABEL_TYPE, cfg.getStringValue("mule.openTelemetry.tracer.exporter.type"));
    addIfPresent(fields, LABEL_ENDPOINT,
                 RenderingUtils.redactUserInfo(cfg.getStringValue("mule.openTelemetry.tracer.exporter.endpoint")));
    addIfPresent(fields, LABEL_COMPRESSION, cfg.getStringValue("mule.openTelemetry.tracer.exporter.compression"));
    addIfPresent(fields, "timeout", cfg.getStringValue("mule.openTelemetry.tracer.exporter.timeout"));
    addIfPresent(fields, "sampleRatio", cfg.getStringValue("mule.openTelemetry.tracer.exporter.sampleRatio"));
    addIfPresent(fields, LABEL_TLS_ENABLED, cfg.getStringValue("mule.openTelemetry.tracer.exporter.tls.enabled"));
    addIfPresent(fields, LABEL_TLS_CERTIFICATES_STRATEGY,
                 cfg.getStringValue("mule.openTelemetry.tracer.exporter.tls.certificatesStrategy"));
    addIfPresent(fields, LABEL_RESOURCE_SERVICE_NAME,
                 cfg.getStringValue("mule.openTelemetry.tracer.exporter.resource.service.name"));
    addIfPresent(fields, LABEL_RESOURCE_SERVICE_NAMESPACE,
                 cfg.getStringValue("mule.openTelemetry.tracer.exporter.resource.service.namespace"));
    // Headers and rule lists come last and are shown as counts, never as values.
    addHeadersCount(fields, cfg, "mule.openTelemetry.tracer.exporter.headers");
    addScopeCount(fields, cfg, LABEL_ENRICHMENT_RULES, "mule.openTelemetry.tracer.exporter.enrichmentRules");
    return fields;
  }

  private List<String> renderMetricsExporter(ObservabilitySignalConfiguration cfg) {
    List<String> fields = new ArrayList<>();
    addIfPresent(fields, LABEL_NAME, cfg.getStringValue("mule.openTelemetry.meter.exporter.name"));
    addIfPresent(fields, LABEL_ENABLED, cfg.getStringValue("mule.openTelemetry.meter.exporter.enabled"));
    addIfPresent(fields, LABEL_TYPE, cfg.getStringValue("mule.openTelemetry.meter.exporter.type"));
    addIfPresent(fields, LABEL_ENDPOINT,
                 RenderingUtils.redactUserInfo(cfg.getStringValue("mule.openTelemetry.meter.exporter.endpoint")));
    addIfPresent(fields, LABEL_COMPRESSION, cfg.getStringValue("mule.openTelemetry.meter.exporter.compression"));
    addIfPresent(fields, "timeout", cfg.getStringValue("mule.openTelemetry.meter.exporter.timeout"));
    addIfPresent(fields, "interval", cfg.getStringValue("mule.openTelemetry.meter.exporter.interval"));
    addIfPresent(fields, "aggregationTemporality",
                 cfg.getStringValue("mule.openTelemetry.meter.exporter.aggregationTemporality"));
    addIfPresent(fields, "histogram.aggregation",
                 cfg.getStringValue("mule.openTelemetry.meter.exporter.histogram.aggregation"));
    addIfPresent(fields, LABEL_TLS_ENABLED, cfg.getStringValue("mule.openTelemetry.meter.exporter.tls.enabled"));
    addIfPresent(fields, LABEL_TLS_CERTIFICATES_STRATEGY,
                 cfg.getStringValue("mule.openTelemetry.meter.exporter.tls.certificatesStrategy"));
    addIfPresent(fields, "jvmMetrics.enabled",
                 cfg.getStringValue("mule.openTelemetry.meter.exporter.jvmMetrics.enabled"));
    addIfPresent(fields, "containerMetrics.enabled",
                 cfg.getStringValue("mule.openTelemetry.meter.exporter.containerMetrics.enabled"));
    addIfPresent(fields, LABEL_RESOURCE_SERVICE_NAME,
                 cfg.getStringValue("mule.openTelemetry.meter.exporter.resource.service.name"));
    addIfPresent(fields, LABEL_RESOURCE_SERVICE_NAMESPACE,
                 cfg.getStringValue("mule.openTelemetry.meter.exporter.resource.service.namespace"));
    addHeadersCount(fields, cfg, "mule.openTelemetry.meter.exporter.headers");
    addScopeCount(fields, cfg, LABEL_ENRICHMENT_RULES, "mule.openTelemetry.meter.exporter.enrichmentRules");
    addScopeCount(fields, cfg, "filteringRules", "mule.openTelemetry.meter.exporter.filteringRules");
    // TLS keystore / truststore passwords are only flagged as present, never echoed.
    addMaskedIfPresent(fields, "tls.keystorePassword",
                       cfg.getStringValue("mule.openTelemetry.meter.exporter.tls.keyStorePassword"));
    addMaskedIfPresent(fields, "tls.keystoreKeyPassword",
                       cfg.getStringValue("mule.openTelemetry.meter.exporter.tls.keyStoreKeyPassword"));
    addMaskedIfPresent(fields, "tls.truststorePassword",
                       cfg.getStringValue("mule.openTelemetry.meter.exporter.tls.trustStorePassword"));
    return fields;
  }

  private List<String> renderLoggingExporter(ObservabilitySignalConfiguration cfg) {
    List<String> fields = new ArrayList<>();
    addIfPresent(fields, LABEL_NAME, cfg.getStringValue("mule.openTelemetry.logging.exporter.name"));
    addIfPresent(fields, LABEL_ENABLED, cfg.getStringValue("mule.openTelemetry.logging.exporter.enabled"));
    addIfPresent(fields, LABEL_TYPE, cfg.getStringValue("mule.openTelemetry.logging.exporter.type"));
    addIfPresent(fields, LABEL_ENDPOINT,
                 RenderingUtils.redactUserInfo(cfg.getStringValue("mule.openTelemetry.logging.exporter.endpoint")));
    addIfPresent(fields, LABEL_COMPRESSION, cfg.getStringValue("mule.openTelemetry.logging.exporter.compression"));
    addIfPresent(fields, LABEL_TLS_ENABLED, cfg.getStringValue("mule.openTelemetry.logging.exporter.tls.enabled"));
    addIfPresent(fields, LABEL_TLS_CERTIFICATES_STRATEGY,
                 cfg.getStringValue("mule.openTelemetry.logging.exporter.tls.certificatesStrategy"));
    addIfPresent(fields, LABEL_RESOURCE_SERVICE_NAME,
                 cfg.getStringValue("mule.openTelemetry.logging.exporter.resource.service.name"));
    addIfPresent(fields, LABEL_RESOURCE_SERVICE_NAMESPACE,
                 cfg.getStringValue("mule.openTelemetry.logging.exporter.resource.service.namespace"));
    // Container resource attributes are reported separately from the service ones above.
    addIfPresent(fields, "resource.container.service.name",
                 cfg.getStringValue("mule.openTelemetry.logging.exporter.resource.container.service.name"));
    addIfPresent(fields, "resource.container.service.namespace",
                 cfg.getStringValue("mule.openTelemetry.logging.exporter.resource.container.service.namespace"));
    addHeadersCount(fields, cfg, "mule.openTelemetry.logging.exporter.headers");
    addScopeCount(fields, cfg, LABEL_ENRICHMENT_RULES,
                  "mule.openTelemetry.logging.exporter.enrichmentRules");
    addScopeCount(fields, cfg, "filteringRules",
                  "mule.openTelemetry.logging.exporter.filteringRules");
    return fields;
  }

  /**
   * Null means unset; an empty string is still rendered as "label: ".
   */
  private static void addIfPresent(List<String> fields, String label, String value) {
    if (value != null) {
      fields.add(label + ": " + value);
    }
  }

  private static void addMaskedIfPresent(List<String> fields, String label, String value) {
    if (value != null) {
      fields.add(label + ": " + OMITTED);
    }
  }

  private static void addHeadersCount(List<String> fields, ObservabilitySignalConfiguration cfg, String headersKey) {
    try {
      int count = cfg.getKeyValues(headersKey, KeyValueParser.KeyValueType.HTTP_HEADERS).size();
      // A zero count adds no line, so having no headers and having unreadable headers render the
      // same.
      if (count > 0) {
        fields.add("headers: " + count + " " + OMITTED);
      }
    } catch (RuntimeException ignored) {
      // Headers that cannot be read are left out of the rendered fields.
    }
  }

  /// Surfaces a rule list (OTel enrichment / filtering rules) as a count rather than verbatim, since the rule
  /// expressions may carry secrets or name the sensitive attributes. The count keeps the diagnostic value ("is
  /// anything configured?") without echoing the expressions.
  private void addScopeCount(List<String> fields, ObservabilitySignalConfiguration cfg, String label, String key) {
    try {
      // The label line appears only when scopes exist, and the number shown is the list size as
      // returned.
      if (cfg.hasConfigurationScopes(key)) {
        fields.add(label + ": " + cfg.getConfigurationScopes(key).size());
      }
    } catch (UnsupportedOperationException ignored) {
      // No scopes — treat as empty.
    } catch (RuntimeException e) {
      // Never let a single malformed list break the operation.
      logger.info("Failed to resolve '{}' scope count for key '{}'", label, key, e);
    }
  }

  private static TroubleshootingOperationDefinition createDefinition() {
    ArgumentDefinition applicationArgument =
        ArgumentDefinition.of(APPLICATION_ARGUMENT_NAME, APPLICATION_ARGUMENT_DESCRIPTION, false);

    return TroubleshootingOperationDefinition
        .of(EXPORTERS_STATE_OPERATION_NAME, EXPORTERS_STATE_OPERATION_DESCRIPTION, applicationArgument);
  }

  /**
   * Neither method declares checked exceptions; the Throwable catches in writeSignal cover
   * whatever they throw at runtime.
   */
  @FunctionalInterface
  private interface ExporterSupplier {

    Optional<List<ObservabilitySignalConfiguration>> get();
  }

  @FunctionalInterface
  private interface ExporterRenderer {

    List<String> render(ObservabilitySignalConfiguration cfg);
  }
}
