// Stand-in for an OpenTelemetry collector: an OTLP/HTTP receiver on loopback that decodes the protobuf export requests
// of logs (/v1/logs) and metrics (/v1/metrics) and keeps them for whoever started it.
package local.otlp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceResponse;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public final class OtlpCollector implements AutoCloseable {

  private final HttpServer server;
  private final List<ExportLogsServiceRequest> logRequests = new ArrayList<>();
  private final List<ExportMetricsServiceRequest> metricRequests = new ArrayList<>();
  private final List<String> requestHeaders = new ArrayList<>();

  private OtlpCollector(HttpServer server) {
    this.server = server;
  }

  /**
   * Starts a collector on a free loopback port.
   */
  public static OtlpCollector start() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    OtlpCollector collector = new OtlpCollector(server);
    // Only the log and metric paths get a handler, so an export to /v1/traces gets the JDK
    // server's 404 here, unlike an OTLP/HTTP collector, which also accepts traces.
    server.createContext("/v1/logs", collector::receiveLogs);
    server.createContext("/v1/metrics", collector::receiveMetrics);
    server.start();
    return collector;
  }

  /**
   * The base URL, for example {@code http://127.0.0.1:4711}; exporters send to it plus {@code /v1/logs} or {@code /v1/metrics}.
   */
  public String getEndpoint() {
    return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  public synchronized List<ExportLogsServiceRequest> getLogRequests() {
    return new ArrayList<>(logRequests);
  }

  public synchronized List<ExportMetricsServiceRequest> getMetricRequests() {
    return new ArrayList<>(metricRequests);
  }

  /**
   * Each received request's path and headers, as "path name=value" lines.
   */
  public synchronized List<String> getRequestHeaders() {
    return new ArrayList<>(requestHeaders);
  }

  /**
   * Waits until what was received satisfies the condition.
   *
   * @return whether it did before the timeout.
   */
  public synchronized boolean await(Predicate<OtlpCollector> condition, long timeout, TimeUnit unit)
      throws InterruptedException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (!condition.test(this)) {
      long left = deadline - System.nanoTime();
      if (left <= 0) {
        return false;
      }
      TimeUnit.NANOSECONDS.timedWait(this, left);
    }
    return true;
  }

  private void receiveLogs(HttpExchange exchange) throws IOException {
    // The body is always read as protobuf, whatever its Content-Type, unlike an OTLP/HTTP
    // collector, which also accepts JSON-encoded export requests.
    ExportLogsServiceRequest request = ExportLogsServiceRequest.parseFrom(body(exchange));
    synchronized (this) {
      logRequests.add(request);
      notifyAll();
    }
    respond(exchange, ExportLogsServiceResponse.getDefaultInstance().toByteArray());
  }

  private void receiveMetrics(HttpExchange exchange) throws IOException {
    ExportMetricsServiceRequest request = ExportMetricsServiceRequest.parseFrom(body(exchange));
    synchronized (this) {
      metricRequests.add(request);
      notifyAll();
    }
    respond(exchange, ExportMetricsServiceResponse.getDefaultInstance().toByteArray());
  }

  private byte[] body(HttpExchange exchange) throws IOException {
    synchronized (this) {
      for (String name : exchange.getRequestHeaders().keySet()) {
        requestHeaders.add(exchange.getRequestURI().getPath() + " " + name.toLowerCase() + "="
            + exchange.getRequestHeaders().getFirst(name));
      }
    }
    InputStream in = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) >= 0) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  private static void respond(HttpExchange exchange, byte[] response) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
    exchange.sendResponseHeaders(200, response.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(response);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
