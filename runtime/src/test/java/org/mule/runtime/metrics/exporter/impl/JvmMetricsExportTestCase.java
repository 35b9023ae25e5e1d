/*
 * Tests the JVM metrics exporter driven by the meter exporter file: which instruments each
 * exporter sends and how it renames attributes, live reload through the shared configuration file
 * watcher, and parsing of aggregation temporality names. write produces meter-exporter.conf with
 * the given exporter list and sets the configuration path system property to its directory.
 * exporter renders one list entry aimed at a local OTLP collector. The file watcher is a shared
 * instance that reads its poll delay when created, so clear and the reload test drop it through
 * reflection, and the next watcher picks up the current delay property.
 */
package org.mule.runtime.metrics.exporter.impl;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.export.AggregationTemporalitySelector;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import local.otlp.OtlpCollector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.metrics.exporter.config.impl.FileMeterExporterConfiguration;
import org.mule.runtime.metrics.exporter.config.impl.OpenTelemetryAutoConfigurableMeterExporterConfiguration;
import org.mule.runtime.metrics.exporter.impl.config.MeterExporterAggregationTemporality;
import org.mule.runtime.metrics.exporter.impl.optel.resources.MeterExporterConfiguratorException;
import org.mule.runtime.module.launcher.MuleContainer;
import org.mule.runtime.module.observability.internal.configuration.file.ObservabilityConfigurationFileWatcher;
import org.mule.runtime.module.observability.internal.configuration.tls.FileBasedCertificateRotationManager;

class JvmMetricsExportTestCase {

  @TempDir
  Path dir;

  @AfterEach
  void clear() throws Exception {
    System.clearProperty(FileMeterExporterConfiguration.MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_PATH);
    System.clearProperty(ObservabilityConfigurationFileWatcher.MULE_OBSERVABILITY_CONFIGURATION_WATCHER_DEFAULT_DELAY_PROPERTY);
    dropSharedWatcher();
  }

  /** Drops the shared configuration file watcher; the next one made reads the poll delay set then. */
  private static void dropSharedWatcher() throws Exception {
    // Called through reflection because the method cannot be reached directly from this class.
    Method setShared = ObservabilityConfigurationFileWatcher.class.getDeclaredMethod("setSharedForTesting",
                                                                                    ObservabilityConfigurationFileWatcher.class);
    setShared.setAccessible(true);
    // The cast to Object passes a single null argument; a bare null would be taken as the varargs
    // array itself.
    setShared.invoke(null, (Object) null);
  }

  private void write(String exporters) throws Exception {
    // After text-block stripping the exporters key sits at eight spaces, and indent(10) places the
    // list entries under it.
    Files.writeString(dir.resolve("meter-exporter.conf"), """
        mule:
          openTelemetry:
            meter:
              exporter:
                enabled: true
                exporters:
        """ + exporters.indent(10));
    File file = dir.resolve("meter-exporter.conf").toFile();
    // Moves the modification time one second ahead, so a rewrite within the same second as the
    // previous write still shows a newer time.
    file.setLastModified(file.lastModified() + 1000);
    System.setProperty(FileMeterExporterConfiguration.MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_PATH, dir.toString());
  }

  private static String exporter(String name, OtlpCollector collector, int interval, String more) {
    // Extra YAML is indented two spaces to line up with the entry's own keys. Going by the reload
    // test, an interval of 1 means one export a second.
    return "- name: " + name + "\n  enabled: true\n  type: HTTP\n  interval: " + interval + "\n  endpoint: "
        + collector.getEndpoint() + "/v1/metrics\n" + more.indent(2);
  }

  private static Stream<Metric> metrics(OtlpCollector collector) {
    return collector.getMetricRequests().stream().flatMap(r -> r.getResourceMetricsList().stream())
        .flatMap(r -> r.getScopeMetricsList().stream()).flatMap(s -> s.getMetricsList().stream());
  }

  private static Set<String> attributeKeys(Metric metric) {
    // Protobuf getters return an empty default message for an absent data kind, so a metric
    // contributes keys only from its real sum, gauge or histogram points.
    Stream<List<KeyValue>> attributes = Stream.concat(Stream.concat(
                                                                    metric.getSum().getDataPointsList().stream()
                                                                        .map(p -> p.getAttributesList()),
                                                                    metric.getGauge().getDataPointsList().stream()
                                                                        .map(p -> p.getAttributesList())),
                                                      metric.getHistogram().getDataPointsList().stream()
                                                          .map(p -> p.getAttributesList()));
    return attributes.flatMap(List::stream).map(KeyValue::getKey).collect(toSet());
  }

  private static void flush(OpenTelemetryJVMMetricsExporter exporter) {
    // Forces an export now; with the 3600 interval used here nothing would be sent in the test's
    // lifetime otherwise.
    exporter.getPipeline().getMeterProvider().forceFlush().join(10, TimeUnit.SECONDS);
  }

  @Test
  void jvmMetricsReachEveryExporterWithTheirRules() throws Exception {
    try (OtlpCollector all = OtlpCollector.start(); OtlpCollector memory = OtlpCollector.start()) {
      // The memory exporter carries a rule for jvm.memory.* instruments that renames
      // jvm.memory.type to memory.kind. all has no rules and keeps the original names.
      write(exporter("all", all, 3600, "") + exporter("memory", memory, 3600, """
          enrichmentRules:
            - instruments: ["jvm.memory.*"]
              rename: "jvm.memory.type=memory.kind"
          """));
      FileMeterExporterConfiguration configuration = new FileMeterExporterConfiguration(path -> null, null);
      OpenTelemetryJVMMetricsExporter exporter =
          new OpenTelemetryJVMMetricsExporter(new OpenTelemetryAutoConfigurableMeterExporterConfiguration(configuration),
                                              new FileBasedCertificateRotationManager(ObservabilityConfigurationFileWatcher.shared()));
      exporter.start();
      try {
        flush(exporter);
        assertTrue(metrics(all).anyMatch(m -> m.getName().equals("jvm.thread.count")));
        // Without rules, the memory metrics keep the original attribute key.
        assertTrue(metrics(all).anyMatch(m -> attributeKeys(m).contains("jvm.memory.type")));
        assertTrue(collectorResource(all).contains("service.name=mule-container"));
        // memory receives something, only jvm.memory.* instruments, and only with the renamed key.
        assertFalse(metrics(memory).findAny().isEmpty());
        assertTrue(metrics(memory).allMatch(m -> m.getName().startsWith("jvm.memory.")));
        assertTrue(metrics(memory).anyMatch(m -> attributeKeys(m).contains("memory.kind")));
        assertTrue(metrics(memory).noneMatch(m -> attributeKeys(m).contains("jvm.memory.type")));
      } finally {
        exporter.dispose();
      }
    }
  }

  private static Set<String> collectorResource(OtlpCollector collector) {
    return collector.getMetricRequests().get(0).getResourceMetrics(0).getResource().getAttributesList().stream()
        .map(kv -> kv.getKey() + "=" + kv.getValue().getStringValue()).collect(toSet());
  }

  /**
   * The container's JVM metrics exporter (one export a second) follows its configuration file, rewritten on disk, through
   * the file watcher the container starts (polling every 50 ms).
   */
  @Test
  void reloadSwapsTheEndpointAndRefusesStructuralChanges() throws Exception {
    // 50 ms polling. The shared watcher is dropped so the one the container creates reads this
    // delay.
    System.setProperty(ObservabilityConfigurationFileWatcher.MULE_OBSERVABILITY_CONFIGURATION_WATCHER_DEFAULT_DELAY_PROPERTY, "50");
    dropSharedWatcher();
    MuleContainer container = new MuleContainer(new String[0]);
    try (OtlpCollector before = OtlpCollector.start(); OtlpCollector after = OtlpCollector.start();
        OtlpCollector added = OtlpCollector.start()) {
      // Written before start, so the container's exporter begins by sending to before.
      write(exporter("main", before, 1, ""));
      container.start();
      try {
        // Changing only the endpoint is applied live; the wait lets the watcher see it.
        write(exporter("main", after, 1, ""));
        assertTrue(after.await(c -> !c.getMetricRequests().isEmpty(), 10, TimeUnit.SECONDS));
        // Snapshot after the swap; before must receive nothing more from here on.
        int sentBefore = before.getMetricRequests().size();

        // Adding an exporter is a structural change. The whole rewrite is refused, including the
        // switch of main back to before.
        write(exporter("main", before, 1, "") + exporter("added", added, 1, ""));
        int sentAfter = after.getMetricRequests().size();
        // Two more requests at one a second give the watcher many polls to act on the refused
        // file, yet main still sends to after.
        assertTrue(after.await(c -> c.getMetricRequests().size() >= sentAfter + 2, 10, TimeUnit.SECONDS));
        assertEquals(sentBefore, before.getMetricRequests().size());
        assertEquals(0, added.getMetricRequests().size());
      } finally {
        container.stop();
      }
    }
  }

  @Test
  void aggregationTemporality() {
    // Blank input resolves to the cumulative default.
    assertEquals(AggregationTemporality.CUMULATIVE,
                 MeterExporterAggregationTemporality.resolveSelector(" ").getAggregationTemporality(InstrumentType.COUNTER));
    // Surrounding spaces and lower case are accepted. delta_preferred gives counters DELTA but
    // keeps up-down counters CUMULATIVE.
    AggregationTemporalitySelector deltaPreferred = MeterExporterAggregationTemporality.resolveSelector(" delta_preferred ");
    assertEquals(AggregationTemporality.DELTA, deltaPreferred.getAggregationTemporality(InstrumentType.COUNTER));
    assertEquals(AggregationTemporality.CUMULATIVE, deltaPreferred.getAggregationTemporality(InstrumentType.UP_DOWN_COUNTER));
    // FULLY_DELTA gives DELTA even for observable up-down counters, while LOW_MEMORY keeps
    // observable counters CUMULATIVE.
    assertEquals(AggregationTemporality.DELTA, MeterExporterAggregationTemporality.resolveSelector("FULLY_DELTA")
        .getAggregationTemporality(InstrumentType.OBSERVABLE_UP_DOWN_COUNTER));
    assertEquals(AggregationTemporality.CUMULATIVE, MeterExporterAggregationTemporality.resolveSelector("LOW_MEMORY")
        .getAggregationTemporality(InstrumentType.OBSERVABLE_COUNTER));
    // An unknown name throws instead of falling back to a default.
    assertThrows(MeterExporterConfiguratorException.class, () -> MeterExporterAggregationTemporality.resolveSelector("weekly"));
  }
}
