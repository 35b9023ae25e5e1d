/*
 * Sets up a local hosts file and two in-process OTLP collectors, then writes an exporter
 * configuration whose two endpoints point at them. A system property points the container at that
 * configuration before the container is constructed. After a fixed pause the container is stopped,
 * and each collector's received requests are folded into sorted, de-duplicated metric and
 * attribute listings. Order matters here: the hosts property comes before any name lookup, and
 * both the file and the property exist before the container starts.
 */
package examples.observability;

import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Metric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import local.otlp.OtlpCollector;
import org.mule.runtime.module.launcher.MuleContainer;

/**
 * Exports the container's JVM metrics to two collectors on loopback: writes a meter-exporter.conf with two exporters (the
 * second keeps only the memory instruments and renames an attribute), starts the container (which starts its JVM metrics
 * service), lets it export, stops the container and prints the metric names and attributes each collector got. Names
 * resolve only through a hosts file of this machine (the container's troubleshooting service checks DNS).
 * Argument: the directory to write the configuration to (default: a new temporary directory).
 */
public class JvmMetricsExportExample {

  public static void main(String[] args) throws Exception {
    Path hosts = Files.write(Files.createTempFile("hosts", ""), List.of("127.0.0.1 localhost"));
    System.setProperty("jdk.net.hosts.file", hosts.toString());
    // A given directory is created if it is absent, and an existing meter-exporter.conf in it is
    // overwritten by writeString.
    Path conf = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("meter-conf");
    // Both collectors are closed when the block ends, which is after the container has stopped and
    // the results are printed.
    try (OtlpCollector all = OtlpCollector.start(); OtlpCollector memory = OtlpCollector.start()) {
      // The two %s placeholders take the endpoints in order, so all-jvm posts to the first
      // collector and memory to the second.
      Files.writeString(conf.resolve("meter-exporter.conf"), """
          mule:
            openTelemetry:
              meter:
                exporter:
                  enabled: true
                  exporters:
                    - name: all-jvm
                      enabled: true
                      type: HTTP
                      interval: 1
                      endpoint: %s/v1/metrics
                    - name: memory
                      enabled: true
                      type: HTTP
                      interval: 1
                      aggregationTemporality: DELTA_PREFERRED
                      endpoint: %s/v1/metrics
                      resource:
                        attributes: "team=platform"
                      enrichmentRules:
                        - instruments: ["jvm.memory.used", "jvm.memory.committed"]
                          rename: "jvm.memory.pool.name=pool"
                          extraAttributes: "source=example"
          """.formatted(all.getEndpoint(), memory.getEndpoint()));
      System.out.println("Configuration: " + conf.resolve("meter-exporter.conf"));
      // The property names the directory holding the file, not the file itself.
      System.setProperty("mule.openTelemetry.meter.exporter.configurationFilePath", conf.toString());

      MuleContainer container = new MuleContainer(new String[0]);
      container.start();
      // The container is stopped after this fixed wait with no check on the collectors, so the
      // output holds whatever had arrived by then.
      Thread.sleep(2500);
      container.stop();

      print("all-jvm", all);
      print("memory", memory);
    }
  }

  private static void print(String exporter, OtlpCollector collector) {
    // Maps each metric name to the sorted set of key=value pairs seen on any of its data points
    // across every request, so repeated exports collapse into one line. For example, two exports
    // that each carry pool=X on jvm.memory.used give a single entry pool=X.
    TreeMap<String, TreeSet<String>> metrics = new TreeMap<>();
    TreeSet<String> resource = new TreeSet<>();
    collector.getMetricRequests().forEach(request -> request.getResourceMetricsList().forEach(resourceMetrics -> {
      // Attributes whose keys start with telemetry.sdk are dropped, and the remaining resource
      // values are read as strings only.
      resourceMetrics.getResource().getAttributesList().stream().filter(kv -> !kv.getKey().startsWith("telemetry.sdk"))
          .forEach(kv -> resource.add(kv.getKey() + "=" + kv.getValue().getStringValue()));
      resourceMetrics.getScopeMetricsList().forEach(scope -> scope.getMetricsList().forEach(metric -> {
        TreeSet<String> names = metrics.computeIfAbsent(metric.getName(), n -> new TreeSet<>());
        attributes(metric).forEach(kv -> names.add(kv.getKey() + "=" + text(kv.getValue())));
      }));
    }));
    // The request count is the raw number of posts received, not de-duplicated.
    System.out.println("Exporter " + exporter + ": " + collector.getMetricRequests().size() + " requests, resource " + resource);
    metrics.forEach((name, attributes) -> System.out.println("  " + name + " " + attributes));
  }

  private static String text(AnyValue value) {
    // Only boolean, integer and double values are converted. Every other case, including arrays
    // and key-value lists, falls to getStringValue.
    switch (value.getValueCase()) {
      case BOOL_VALUE:
        return String.valueOf(value.getBoolValue());
      case INT_VALUE:
        return String.valueOf(value.getIntValue());
      case DOUBLE_VALUE:
        return String.valueOf(value.getDoubleValue());
      default:
        return value.getStringValue();
    }
  }

  private static Stream<KeyValue> attributes(Metric metric) {
    // A metric carries one data kind, and the getters for the unset kinds return empty data-point
    // lists, so only the present kind contributes. Exponential histograms and summaries are not
    // read, so their attributes never appear.
    return Stream.of(metric.getSum().getDataPointsList().stream().map(p -> p.getAttributesList()),
                     metric.getGauge().getDataPointsList().stream().map(p -> p.getAttributesList()),
                     metric.getHistogram().getDataPointsList().stream().map(p -> p.getAttributesList()))
        .flatMap(s -> s).flatMap(List::stream);
  }
}
