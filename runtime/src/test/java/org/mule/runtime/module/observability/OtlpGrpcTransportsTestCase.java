/*
 * Checks that the logging and the JVM metrics exporters send OTLP over gRPC, using a mock HTTP/2
 * server on loopback that answers every request the same way. Each test writes an exporter
 * configuration file that points at the server and adds an x-signal header. It then sets the
 * system property to that file's directory, runs the exporter and takes the recorded request. The
 * protobuf payload is decoded after the 5-byte gRPC prefix and checked for the expected record.
 */
package org.mule.runtime.module.observability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.Protocol;
import okio.Buffer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingExporterConfigurationProvider;
import org.mule.runtime.logging.otel.impl.export.log4j.MuleOpenTelemetryAppender;
import org.mule.runtime.logging.otel.impl.export.log4j.OpenTelemetryLogExport;
import org.mule.runtime.metrics.container.jvm.OpenTelemetryJVMMetricsContainerServiceProvider;
import org.mule.runtime.metrics.exporter.config.impl.FileMeterExporterConfiguration;
import org.mule.runtime.metrics.exporter.impl.OpenTelemetryJVMMetricsExporter;

/**
 * The default transport, GRPC, of the logging and the meter exporters, against a gRPC (HTTP/2 cleartext) server on loopback.
 */
class OtlpGrpcTransportsTestCase {

  @TempDir
  Path dir;

  private final MockWebServer server = new MockWebServer();

  @BeforeEach
  void startServer() throws Exception {
    server.setProtocols(List.of(Protocol.H2_PRIOR_KNOWLEDGE));
    // every export is answered with an empty gRPC message and status OK
    MockResponse ok = new MockResponse.Builder().addHeader("content-type", "application/grpc")
        .body(new Buffer().write(new byte[5])).trailers(Headers.of("grpc-status", "0")).build();
    // The same response answers every request, whatever its path.
    server.setDispatcher(new Dispatcher() {

      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return ok;
      }
    });
    // Port 0 takes a free port, which configuration() reads back through getPort.
    server.start(InetAddress.getLoopbackAddress(), 0);
  }

  @AfterEach
  void clear() {
    // Both file-path properties and the server are cleaned up, so no property reaches later tests
    // and no port stays open.
    System.clearProperty("mule.openTelemetry.logging.exporter.configurationFilePath");
    System.clearProperty(FileMeterExporterConfiguration.MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_PATH);
    server.close();
  }

  /**
   * YAML nesting depends on these exact indents. The endpoint is the live server address, and the
   * headers value becomes the x-signal header that tells the two signals apart.
   */
  private String configuration(String signal) {
    return "mule:\n  openTelemetry:\n    " + signal + ":\n      exporter:\n        enabled: true\n        endpoint: http://"
        + server.getHostName() + ":" + server.getPort() + "\n        headers: \"x-signal=" + signal + "\"\n";
  }

  /** The message of a gRPC request body: after the compression flag and the 4-byte length. */
  private static byte[] message(RecordedRequest request) {
    return request.getBody().substring(5).toByteArray();
  }

  @Test
  void logRecordsAreExportedOverGrpc() throws Exception {
    // The property names the directory, not the file; the exporter looks for logging-exporter.conf
    // inside it.
    Files.writeString(dir.resolve("logging-exporter.conf"), configuration("logging"));
    System.setProperty("mule.openTelemetry.logging.exporter.configurationFilePath", dir.toString());
    // The root level is raised to INFO so the info() call below reaches the appender.
    Configurator.setRootLevel(Level.INFO);
    MuleOpenTelemetryAppender appender = OpenTelemetryLogExport
        .start(null, OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration(), null);
    LogManager.getLogger("test.grpc").info("over grpc");
    OpenTelemetryLogExport.stop(appender);

    // The request is awaited only after stop. takeRequest returns null after 10 seconds without a
    // request, and assertNotNull catches that.
    RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
    assertNotNull(request);
    // The path is the gRPC service and method of the OTLP logs collector.
    assertEquals("/opentelemetry.proto.collector.logs.v1.LogsService/Export", request.getUrl().encodedPath());
    assertEquals("logging", request.getHeaders().get("x-signal"));
    // The body of the first log record, in the first scope of the first resource, must be the
    // logged text.
    assertEquals("over grpc", ExportLogsServiceRequest.parseFrom(message(request)).getResourceLogs(0).getScopeLogs(0)
        .getLogRecords(0).getBody().getStringValue());
  }

  @Test
  void jvmMetricsAreExportedOverGrpc() throws Exception {
    // As with logging, the file name is fixed and the property below gives only its directory.
    Files.writeString(dir.resolve("meter-exporter.conf"), configuration("meter"));
    System.setProperty(FileMeterExporterConfiguration.MULE_OPEN_TELEMETRY_METER_CONFIGURATION_FILE_PATH, dir.toString());
    // The provider is called with nulls and its result cast to the concrete exporter.
    OpenTelemetryJVMMetricsExporter exporter = (OpenTelemetryJVMMetricsExporter) new OpenTelemetryJVMMetricsContainerServiceProvider()
        .getServiceImplementation(null, null, null);
    exporter.start();
    exporter.stop();

    RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
    assertNotNull(request);
    assertEquals("/opentelemetry.proto.collector.metrics.v1.MetricsService/Export", request.getUrl().encodedPath());
    assertEquals("meter", request.getHeaders().get("x-signal"));
    // The metric may sit in any scope, so all scopes of the first resource are searched for a
    // metric with this name.
    assertTrue(ExportMetricsServiceRequest.parseFrom(message(request)).getResourceMetrics(0).getScopeMetricsList().stream()
        .flatMap(scope -> scope.getMetricsList().stream()).anyMatch(metric -> metric.getName().equals("jvm.thread.count")));
  }
}
