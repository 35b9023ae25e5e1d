/*
 * End-to-end tests of exporting Log4j events through OpenTelemetry. The first writes a container
 * configuration with two HTTP exporters that both point at a local OTLP collector, one of them
 * renaming correlationId for loggers matching test.*. It starts export, logs, stops and checks
 * what reached the collector. The second builds a MuleOpenTelemetryAppender by hand over an SDK
 * with the record sniffer enabled and checks level filtering, pause and resume, SDK replacement
 * and stop. System properties and the Log4j thread context are reset after each test.
 */
package org.mule.runtime.logging.otel.impl.export.log4j;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.instrumentation.log4j.appender.v2_17.OpenTelemetryAppender;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.logs.v1.LogRecord;
import io.opentelemetry.proto.logs.v1.ResourceLogs;
import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import local.otlp.OtlpCollector;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingExporterConfigurationProvider;
import org.mule.runtime.logging.otel.impl.OpenTelemetryLoggingSDKFactory;
import org.mule.runtime.logging.otel.impl.export.sniffer.ExportedLogRecordSniffer;
import org.mule.runtime.logging.otel.impl.export.sniffer.SniffedLogRecord;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

class OpenTelemetryLogExportTestCase {

  private static final String PREFIX = "mule.openTelemetry.logging.exporter";

  @TempDir
  Path dir;

  @AfterEach
  void clear() {
    System.clearProperty(PREFIX + ".configurationFilePath");
    System.clearProperty(PREFIX + ".use.sniffer");
    ThreadContext.clearAll();
  }

  private static List<LogRecord> records(OtlpCollector collector) {
    // Flattens requests into resource logs, then scope logs, then records, in arrival order.
    return collector.getLogRequests().stream().flatMap(r -> r.getResourceLogsList().stream())
        .flatMap(r -> r.getScopeLogsList().stream()).flatMap(s -> s.getLogRecordsList().stream()).collect(toList());
  }

  private static boolean hasAttribute(LogRecord record, String key) {
    return record.getAttributesList().stream().map(KeyValue::getKey).anyMatch(key::equals);
  }

  @Test
  void logEventsReachTheCollectorThroughEveryExporter() throws Exception {
    // Root level INFO, so the debug call below never reaches any exporter.
    Configurator.setRootLevel(Level.INFO);
    try (OtlpCollector collector = OtlpCollector.start()) {
      Files.writeString(dir.resolve("logging-exporter.conf"), """
          mule:
            openTelemetry:
              logging:
                exporter:
                  enabled: true
                  exporters:
                    - name: plain
                      enabled: true
                      type: HTTP
                      endpoint: %1$s/v1/logs
                    - name: renaming
                      enabled: true
                      type: HTTP
                      endpoint: %1$s/v1/logs
                      enrichmentRules:
                        - selectors: ["test.*"]
                          rename: "correlationId=correlation.id"
                          extraAttributes: "exporter=renaming"
          """.formatted(collector.getEndpoint()));
      System.setProperty(PREFIX + ".configurationFilePath", dir.toString());
      ObservabilitySignalConfiguration cfg =
          OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration();

      MuleOpenTelemetryAppender appender = OpenTelemetryLogExport.start(null, cfg, null);
      Logger logger = LogManager.getLogger("test.orders");
      // Thread context entries travel as record attributes, which lets the renaming rule act on
      // correlationId.
      ThreadContext.put("correlationId", "c-1");
      logger.info("first");
      logger.warn("second");
      logger.debug("not exported");
      LogManager.getLogger("other").error("third");
      OpenTelemetryLogExport.stop(appender);

      // plain sends first, second and third; renaming sends only the two from test.orders, the
      // logger matching its selector, giving 3 + 2 = 5.
      assertTrue(collector.await(c -> records(c).size() >= 5, 10, TimeUnit.SECONDS));
      List<LogRecord> records = records(collector);
      assertEquals(5, records.size());
      // Records carrying the renamed key come only from the renaming exporter and keep log order.
      List<LogRecord> renamed = records.stream().filter(r -> hasAttribute(r, "correlation.id")).collect(toList());
      assertEquals(List.of("first", "second"), renamed.stream().map(r -> r.getBody().getStringValue()).collect(toList()));
      assertTrue(renamed.stream().noneMatch(r -> hasAttribute(r, "correlationId")));
      assertEquals("WARN", renamed.get(1).getSeverityText());
      // The three records that keep the original key are plain's copies of first, second and
      // third.
      assertEquals(3, records.stream().filter(r -> hasAttribute(r, "correlationId")).count());
      ResourceLogs resourceLogs = collector.getLogRequests().get(0).getResourceLogs(0);
      // The resource of the first request must name the service mule-container.
      assertTrue(resourceLogs.getResource().getAttributesList().stream()
          .anyMatch(kv -> kv.getKey().equals("service.name") && kv.getValue().getStringValue().equals("mule-container")));
      // Logging after stop must add no records.
      logger.info("after stop");
      assertEquals(5, records(collector).size());
    }
  }

  @Test
  void appenderControl() {
    // The sniffer property lets the test read what the SDK exported through getLogRecordSniffer,
    // without a collector.
    System.setProperty(PREFIX + ".use.sniffer", "true");
    Configurator.setRootLevel(Level.DEBUG);
    ObservabilitySignalConfiguration cfg =
        OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration();
    AtomicInteger sdkBuilds = new AtomicInteger();
    // Counts SDK builds, to show which appender calls ask the supplier for a new SDK.
    Supplier<OpenTelemetrySdk> sdk = () -> {
      sdkBuilds.incrementAndGet();
      return OpenTelemetryLoggingSDKFactory.getOpenTelemetryLoggingSDK(null, cfg, null);
    };
    MuleOpenTelemetryAppender appender =
        MuleOpenTelemetryAppender.builder(OpenTelemetryAppender.builder().setName("control").build())
            .withOpenTelemetryLoggingSdkProvider(sdk).build();
    // an update before start installs the SDK that start then uses
    appender.updateOpenTelemetrySdk(sdk);
    appender.start();
    // Exactly one build: start made no call of its own to the supplier.
    assertEquals(1, sdkBuilds.get());
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    // Attached to the root logger so events from the control logger reach it; the finally block
    // detaches it by name so other tests are not affected.
    context.getConfiguration().getRootLogger().addAppender(appender, null, null);
    context.updateLoggers();
    ExportedLogRecordSniffer sniffer = OpenTelemetryLoggingSDKFactory.getLogRecordSniffer();
    Logger logger = LogManager.getLogger("control");
    try {
      // The root level is DEBUG, yet this record is absent from the expected list, so the
      // appender's own initial level filters it out.
      logger.debug("below the initial level");
      logger.info("one");
      appender.pause();
      // Dropped while the appender is paused.
      logger.info("paused");
      appender.resume();
      appender.setLevel(Level.DEBUG);
      // Exported only because the appender's level was lowered to DEBUG just before.
      logger.debug("two");
      appender.updateOpenTelemetrySdk(sdk);
      // After the SDK swap, the record still reaches the sniffer obtained earlier.
      logger.warn("three");
      appender.stop();
      // Dropped once the appender is stopped.
      logger.warn("stopped");

      assertEquals(List.of("one", "two", "three"),
                   sniffer.getSniffedLogRecords().stream().map(SniffedLogRecord::getBody).collect(toList()));
      assertEquals("WARN", sniffer.getSniffedLogRecords().get(2).getSeverity());
      assertEquals(Level.DEBUG, appender.getLevel());
    } finally {
      context.getConfiguration().getRootLogger().removeAppender("control");
      context.updateLoggers();
    }
  }
}
