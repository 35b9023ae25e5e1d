/*
 * Points the container at a logging export configuration whose two exporters both post to one
 * in-process collector. It then logs from two logger names, with a context key set only for the
 * first two lines. After stopping the container, it waits for the collector to hold at least two
 * resource-log batches and prints every record per resource and scope, followed by the distinct
 * exporter headers seen. The hosts file, the configuration file and the property are all prepared
 * before the container is constructed.
 */
package examples.observability;

import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.logs.v1.LogRecord;
import io.opentelemetry.proto.logs.v1.ResourceLogs;
import io.opentelemetry.proto.logs.v1.ScopeLogs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import local.otlp.OtlpCollector;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.mule.runtime.module.launcher.MuleContainer;

/**
 * Exports the container's logs to a collector on loopback: writes a logging-exporter.conf with two named exporters, starts
 * the container (which starts the log export), logs three lines, stops the container and prints what the collector
 * received. Names resolve only through a hosts file of this machine (the container's troubleshooting service checks DNS).
 * Argument: the directory to write the configuration to (default: a new temporary directory).
 */
public class LoggingExportExample {

  public static void main(String[] args) throws Exception {
    // The JDK resolves names through the file named by jdk.net.hosts.file. It reads that file when
    // resolution is first set up, so this must come before any lookup.
    Path hosts = Files.write(Files.createTempFile("hosts", ""), List.of("127.0.0.1 localhost"));
    System.setProperty("jdk.net.hosts.file", hosts.toString());
    Path conf = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("logging-conf");
    try (OtlpCollector collector = OtlpCollector.start()) {
      // %1$s reuses the single endpoint for both exporters, so the collector can tell them apart
      // only by the x-exporter header that the second one adds.
      Files.writeString(conf.resolve("logging-exporter.conf"), """
          mule:
            openTelemetry:
              logging:
                exporter:
                  enabled: true
                  resource:
                    container:
                      service:
                        name: example-container
                    attributes: "deployment.environment=example"
                  exporters:
                    - name: everything
                      enabled: true
                      type: HTTP
                      endpoint: %1$s/v1/logs
                    - name: orders-only
                      enabled: true
                      type: HTTP
                      endpoint: %1$s/v1/logs
                      headers: "x-exporter=orders-only"
                      enrichmentRules:
                        - selectors: ["example.orders*"]
                          rename: "correlationId=correlation.id"
          """.formatted(collector.getEndpoint()));
      System.out.println("Configuration: " + conf.resolve("logging-exporter.conf"));
      // The property names the directory holding the file, not the file itself.
      System.setProperty("mule.openTelemetry.logging.exporter.configurationFilePath", conf.toString());
      // the host's logging configuration lets INFO through
      Configurator.setRootLevel(Level.INFO);

      MuleContainer container = new MuleContainer(new String[0]);
      container.start();

      // The name example.orders begins with the prefix of the orders-only selector pattern, while
      // example.billing below does not.
      Logger orders = LogManager.getLogger("example.orders");
      // The ThreadContext entry goes along with both orders lines, and the rename rule in the
      // configuration names this same key.
      ThreadContext.put("correlationId", "order-42");
      orders.info("Order 42 received");
      orders.warn("Order 42 is missing a postal code");
      // Cleared before the billing line, so that line carries no correlationId.
      ThreadContext.clearAll();
      LogManager.getLogger("example.billing").error("Invoice run failed");

      // stopping the container flushes the export
      container.stop();
      // The condition sums resource-log batches over all requests, so one batch from each exporter
      // gives 2. The wait is bounded at 10 seconds.
      collector.await(c -> c.getLogRequests().stream().mapToInt(r -> r.getResourceLogsCount()).sum() >= 2, 10,
                      TimeUnit.SECONDS);

      System.out.println("The collector received " + collector.getLogRequests().size() + " requests:");
      collector.getLogRequests().forEach(request -> {
        for (ResourceLogs resourceLogs : request.getResourceLogsList()) {
          System.out.println("resource " + attributes(resourceLogs.getResource().getAttributesList()));
          for (ScopeLogs scopeLogs : resourceLogs.getScopeLogsList()) {
            for (LogRecord record : scopeLogs.getLogRecordsList()) {
              // Each line shows the scope name, the severity text, the body read as a string and
              // the record's attributes.
              System.out.println("  [" + scopeLogs.getScope().getName() + "] " + record.getSeverityText() + " "
                  + record.getBody().getStringValue() + " " + attributes(record.getAttributesList()));
            }
          }
        }
      });
      // Header lines are matched by substring, and distinct drops the repeats that come from
      // requests sent with the same header.
      collector.getRequestHeaders().stream().filter(h -> h.contains("x-exporter")).distinct().forEach(System.out::println);
    }
  }

  /**
   * Joins pairs as {k=v, k=v}, and an empty list gives {}. Values are read as strings only.
   */
  private static String attributes(java.util.List<KeyValue> attributes) {
    return attributes.stream().map(kv -> kv.getKey() + "=" + kv.getValue().getStringValue())
        .collect(Collectors.joining(", ", "{", "}"));
  }
}
