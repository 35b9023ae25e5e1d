package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.KeyStoreInspector;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks TCP connectivity from the Mule Runtime host to the Anypoint Platform endpoints and captures the TLS certificate chain
 * presented by the platform. Endpoints are labelled by plane (control plane, monitoring plane and any configured platform
 * endpoint).
 * <p>
 * It performs outbound connections, so it is <strong>operator-triggered only</strong> ({@link #isRunOnDemandOnly()}): it runs
 * only when it is explicitly invoked.
 */
public class PlatformConnectivityOperation implements TroubleshootingOperation {

  public static final String PLATFORM_CONNECTIVITY_OPERATION_NAME = "platformConnectivity";
  public static final String PLATFORM_CONNECTIVITY_OPERATION_DESCRIPTION =
      "Checks TCP connectivity from the Mule Runtime host to the Anypoint Platform endpoints and dumps the TLS "
          + "certificate chain presented by the platform. Performs outbound connections, so it runs on demand only and "
          + "must be invoked explicitly";

  /** Per-endpoint TCP connect timeout, in milliseconds. */
  static final int CONNECT_TIMEOUT_MILLIS = 10_000;
  /** Host used to capture the platform TLS certificate chain. */
  static final String CERT_CHAIN_HOST = "mule-manager.anypoint.garletia.com";
  static final int CERT_CHAIN_PORT = 443;

  /** System property naming the configured Anypoint Platform control-plane base URI (e.g. {@code http://localhost:8080}). */
  private static final String BASE_URI_PROPERTY = "anypoint.platform.base_uri";
  /** System property naming the configured Anypoint Platform monitoring-plane base URI. */
  private static final String ANALYTICS_BASE_URI_PROPERTY = "anypoint.platform.analytics_base_uri";
  private static final int HTTPS_DEFAULT_PORT = 443;

  /**
   * Deadline, in milliseconds, for one "wave" of parallel probes. The whole batch is allowed this much time per wave, measured
   * from after every probe has been submitted.
   */
  private static final long PROBE_DEADLINE_MILLIS = 25_000L;

  /** Maximum number of connectivity probes run in parallel. */
  static final int MAX_PARALLEL_PROBES = 16;

  /**
   * This runs during class initialization, before LOGGER, IPV4_LITERAL and DEFAULT_RESOLVER are
   * assigned, because they are declared further down. createOperationDefinition must not use any
   * of them.
   */
  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();
  private static final Logger LOGGER = LoggerFactory.getLogger(PlatformConnectivityOperation.class.getName());

  private final Supplier<List<Endpoint>> endpointsSupplier;
  private final Connector connector;
  private final String certChainHost;
  private final int certChainPort;
  private volatile PeriodicDnsHealthCheck dnsHealthCheck;

  public PlatformConnectivityOperation() {
    this(PlatformConnectivityOperation::resolveEndpoints, new SocketConnector(), CERT_CHAIN_HOST, CERT_CHAIN_PORT);
  }

  /**
   * Package-private so that the endpoints, the connector and the certificate-chain host can be chosen.
   */
  PlatformConnectivityOperation(Supplier<List<Endpoint>> endpointsSupplier, Connector connector, String certChainHost,
                                int certChainPort) {
    this.endpointsSupplier = endpointsSupplier;
    this.connector = connector;
    this.certChainHost = certChainHost;
    this.certChainPort = certChainPort;
  }

  /** The periodic DNS health check whose latest result this report shows. */
  public void withDnsHealthCheck(PeriodicDnsHealthCheck dnsHealthCheck) {
    this.dnsHealthCheck = dnsHealthCheck;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public boolean isRunOnDemandOnly() {
    return true;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The connectivity block always runs before the certificate block. The certificate block
    // handles its own capture failures, but a write failure in the first block skips the second.
    return (arguments, writer) -> {
      // Endpoints are resolved on every call, so the system properties are read at invocation time.
      writeConnectivityBlock(writer, endpointsSupplier.get(), connector);
      writeDnsHealthBlock(writer, dnsHealthCheck);
      writeCertChainBlock(writer, certChainHost, certChainPort);
    };
  }

  /** Shows the latest result of the periodic DNS health check, after a blank line. */
  static void writeDnsHealthBlock(Writer writer, PeriodicDnsHealthCheck dnsHealthCheck) throws IOException {
    writer.write(System.lineSeparator());
    PeriodicDnsHealthCheck.DnsHealthSnapshot snapshot = dnsHealthCheck != null ? dnsHealthCheck.snapshot() : null;
    if (snapshot == null) {
      writer.write("DNS health check: n/a (no check completed yet)" + System.lineSeparator());
      return;
    }
    DnsHealthCheck.render(writer, snapshot.result());
  }

  static void writeConnectivityBlock(Writer writer, List<Endpoint> endpoints, Connector connector) throws IOException {
    writeConnectivityBlock(writer, endpoints, connector, new Indenter());
  }

  static void writeConnectivityBlock(Writer writer, List<Endpoint> endpoints, Connector connector, Indenter indent)
      throws IOException {
    writer.write(indent + "Connectivity:" + System.lineSeparator());
    List<EndpointReport> reports = runProbes(endpoints, connector);
    Indenter fieldIndent = indent.child();
    for (EndpointReport report : reports) {
      // There is one line per endpoint, in the order returned by resolveEndpoints.
      writer.write(fieldIndent + formatEndpointResult(report.endpoint(), report.result()) + System.lineSeparator());
    }
  }

  /**
   * Builds the full set of endpoints to probe: the fixed parity list, de-duplicated against the endpoints derived from the
   * configured platform base URIs. Parity endpoints come first, configured endpoints last.
   */
  static List<Endpoint> resolveEndpoints() {
    // Keep insertion order: fixed parity plane endpoints first, then configured.
    // De-duplicate by host:port, preserving the plane label of the first occurrence.
    Map<String, Endpoint> byHostPort = new LinkedHashMap<>();
    for (Endpoint endpoint : parityEndpoints()) {
      // putIfAbsent keeps the first entry per host:port, including its label. The parity list
      // repeats one host on 443 under a monitoring label, so that repeat is dropped and only the
      // earlier label is printed.
      byHostPort.putIfAbsent(key(endpoint), endpoint);
    }
    for (Endpoint endpoint : configuredEndpoints()) {
      // A configured endpoint only adds a line when its host:port is not already in the parity
      // list. Hosts are compared case-insensitively.
      byHostPort.putIfAbsent(key(endpoint), endpoint);
    }
    return new ArrayList<>(byHostPort.values());
  }

  private static String key(Endpoint endpoint) {
    // The host is lower-cased so entries differing only in case collapse into one key. The port is
    // part of the key, so the same host on another port is kept.
    return endpoint.host().toLowerCase() + ":" + endpoint.port();
  }

  /** The fixed connectivity parity endpoint list, grouped by plane. */
  private static List<Endpoint> parityEndpoints() {
    // The initial capacity matches the fixed count: 16 named hosts, 4 literals and 4 monitoring
    // entries.
    List<Endpoint> endpoints = new ArrayList<>(24);
    endpoints.add(new Endpoint("anypoint.garletia.com", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("mule-manager.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("runtime-manager.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("analytics-ingest.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("arm-auth-proxy.prod.cloudhub.io", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("data-authenticator.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("exchange-files.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("exchange2-asset-manager-kprod.s3.amazonaws.com", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("eu1.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "eu"));
    endpoints.add(new Endpoint("mule-manager.eu1.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "eu"));
    endpoints.add(new Endpoint("runtime-manager.eu1.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "eu"));
    endpoints.add(new Endpoint("analytics-ingest.eu1.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "eu"));
    endpoints.add(new Endpoint("arm-auth-proxy.prod-eu.cloudhub.io", HTTPS_DEFAULT_PORT, "eu"));
    endpoints.add(new Endpoint("data-authenticator.eu1.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "eu"));
    endpoints.add(new Endpoint("exchange-files.eu1.anypoint.garletia.com", HTTPS_DEFAULT_PORT, "eu"));
    endpoints
        .add(new Endpoint("exchange2-asset-manager-kprod-eu.s3.eu-central-1.amazonaws.com", HTTPS_DEFAULT_PORT, "eu"));
    // Direct IP literals, probed without name resolution.
    endpoints.add(new Endpoint("52.201.174.72", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("52.201.67.218", HTTPS_DEFAULT_PORT, "us"));
    endpoints.add(new Endpoint("18.195.19.18", HTTPS_DEFAULT_PORT, "eu"));
    endpoints.add(new Endpoint("18.194.245.32", HTTPS_DEFAULT_PORT, "eu"));
    // Monitoring plane (us-mon / eu-mon).
    endpoints.add(new Endpoint("arm-auth-proxy.prod.cloudhub.io", HTTPS_DEFAULT_PORT, "us-mon"));
    endpoints.add(new Endpoint("dias-ingestor-nginx.prod.cloudhub.io", 5044, "us-mon"));
    endpoints.add(new Endpoint("arm-auth-proxy.prod-eu.msap.io", HTTPS_DEFAULT_PORT, "eu-mon"));
    endpoints.add(new Endpoint("dias-ingestor-nginx.prod-eu.msap.io", 5044, "eu-mon"));
    return endpoints;
  }

  /**
   * Derives probe endpoints from the configured platform base URIs. Uses the URI authority host and port when present; a URI
   * without an authority (e.g. {@code file://}) is skipped. The port defaults to 443 when the URI omits one.
   */
  static List<Endpoint> configuredEndpoints() {
    List<Endpoint> endpoints = new ArrayList<>();
    // Both derived endpoints share the "configured" label. This order only sets their order in the
    // output.
    addConfiguredEndpoint(endpoints, System.getProperty(BASE_URI_PROPERTY));
    addConfiguredEndpoint(endpoints, System.getProperty(ANALYTICS_BASE_URI_PROPERTY));
    return endpoints;
  }

  private static void addConfiguredEndpoint(List<Endpoint> endpoints, String uri) {
    // A missing or blank property contributes no endpoint.
    if (uri == null || uri.trim().isEmpty()) {
      return;
    }
    try {
      // URI.create throws IllegalArgumentException on bad syntax, which the catch below logs. A
      // value without a scheme, such as "localhost:8080", parses with "localhost" as the scheme
      // and no host, so it is skipped.
      URI parsed = URI.create(uri.trim());
      String host = parsed.getHost();
      if (host == null || host.trim().isEmpty()) {
        // No authority to probe (e.g. a file:// URI).
        return;
      }
      int port = parsed.getPort() != -1 ? parsed.getPort() : HTTPS_DEFAULT_PORT;
      endpoints.add(new Endpoint(host, port, "configured"));
    } catch (Throwable t) {
      LOGGER.info("Could not derive a platform endpoint from configured URI '{}'", uri, t);
    }
  }

  /** Resolves and probes every endpoint against the given connector, each in its own bounded-time read. */
  static List<EndpointReport> runProbes(List<Endpoint> endpoints, Connector connector) {
    return runProbes(endpoints, connector, PROBE_DEADLINE_MILLIS, CONNECT_TIMEOUT_MILLIS);
  }

  /**
   * Resolves and probes every endpoint against the given connector, running up to {@link #MAX_PARALLEL_PROBES} at a time. The
   * results are returned in the order of the input endpoints, independent of which probe finishes first.
   * <p>
   * The whole batch shares one deadline of {@code probeDeadlineMillis} per wave of parallel probes; a probe that has not
   * completed when the deadline passes is cancelled and reported as failed. Each probe runs on a daemon thread of a small
   * fixed pool that is shut down when the batch is done.
   *
   * @param probeDeadlineMillis how long each wave of probes is allowed to run before its unfinished probes are reported as failed
   * @param connectTimeoutMillis the per-endpoint TCP connect timeout
   */
  static List<EndpointReport> runProbes(List<Endpoint> endpoints, Connector connector, long probeDeadlineMillis,
                                        int connectTimeoutMillis) {
    List<EndpointReport> reports = new ArrayList<>(endpoints.size());
    // This early return also avoids Executors.newFixedThreadPool(0), which throws
    // IllegalArgumentException for a pool size of zero.
    if (endpoints.isEmpty()) {
      return reports;
    }
    // Never use more threads than there are endpoints to probe.
    int poolSize = Math.min(endpoints.size(), MAX_PARALLEL_PROBES);
    // Probe threads are daemons, so a probe stuck in connect cannot keep the JVM alive. All probe
    // threads share the same name.
    ExecutorService pool = Executors.newFixedThreadPool(poolSize, runnable -> {
      Thread thread = new Thread(runnable, "platformConnectivity-probe");
      thread.setDaemon(true);
      return thread;
    });
    try {
      // Submit every probe first so up to poolSize connects are in flight at once.
      List<Future<ProbeResult>> futures = new ArrayList<>(endpoints.size());
      for (Endpoint endpoint : endpoints) {
        futures.add(pool.submit(() -> probeEndpoint(endpoint, connector, connectTimeoutMillis)));
      }
      // Then collect in submission (input) order, so every endpoint is reported
      // independently whichever probe finished first.
      //
      // Equivalent deadline framing: the work runs in ceil(n / poolSize) waves, each bounded by its own
      // probeDeadlineMillis. So the whole batch tolerates probeDeadlineMillis per wave.
      int waves = (endpoints.size() + poolSize - 1) / poolSize;
      // Each wave gets its own slice of the deadline. For example, 24 endpoints with a pool of 16
      // gives waves = (24 + 15) / 16 = 2, so the batch may take 2 × 25 000 ms = 50 s from after
      // submission. With 3 endpoints the pool is 3, there is 1 wave, and the budget is 25 s.
      long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(probeDeadlineMillis * waves);

      for (int i = 0; i < endpoints.size(); i++) {
        Endpoint endpoint = endpoints.get(i);
        ProbeResult result;
        try {
          // The remaining wait is clamped at 0 because the clock is shared across the loop. After
          // the deadline, a probe that already finished still returns its result, while an
          // unfinished one times out at once.
          result = futures.get(i).get(Math.max(0L, deadlineNanos - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (Throwable t) {
          // Timed out (or the probe errored/was interrupted): report a per-endpoint failure, stop the orphaned read from piling up.
          if (t instanceof InterruptedException) {
            // Restores the caller's interrupt flag, which was cleared when InterruptedException
            // was thrown.
            Thread.currentThread().interrupt();
          }
          // cancel(true) interrupts the probe thread if it is running, and stops a queued probe
          // from ever starting.
          futures.get(i).cancel(true);
          LOGGER.info("Probe for {}:{} did not complete", endpoint.host(), endpoint.port(), t);
          // Report how the endpoint would have been resolved; a literal is still a
          // literal even when the probe never connected, so a failed IP-literal
          // fallback is not mislabelled as a DNS lookup.
          ResolutionMethod resolutionMethod = isIpLiteral(endpoint.host()) ? ResolutionMethod.LITERAL : ResolutionMethod.DNS;
          // Timings are 0 and the IP list is empty because the probe's own measurements are lost.
          // The empty list renders as "None".
          result = new ProbeResult(false, Collections.<String>emptyList(), resolutionMethod, 0, 0,
                                   "probe did not complete: " + RenderingUtils.reason(t));
        }
        reports.add(new EndpointReport(endpoint, result));
      }
    } finally {
      // This runs in finally so the pool is released even if collection throws. It interrupts
      // probes still running and drops those not yet started.
      pool.shutdownNow();
    }
    return reports;
  }

  /** Resolves the endpoint host and attempts a TCP connect to each resolved address within the timeout. */
  static ProbeResult probeEndpoint(Endpoint endpoint, Connector connector, int timeoutMillis) {
    return probeEndpoint(endpoint, DEFAULT_RESOLVER, connector, timeoutMillis);
  }

  static ProbeResult probeEndpoint(Endpoint endpoint, Resolver resolver, Connector connector, int timeoutMillis) {
    // Resolve first so the report can distinguish a DNS failure from a TCP failure.
    // Probe every resolved IP in order; the first one that can't be connected to fails the endpoint.
    ResolutionMethod resolutionMethod =
        isIpLiteral(endpoint.host()) ? ResolutionMethod.LITERAL : ResolutionMethod.DNS;
    long resolutionStartNanos = System.nanoTime();
    InetAddress[] addresses;
    try {
      // For an IP literal, the default resolver returns the address without a lookup. The timing
      // still covers that call.
      addresses = resolver.resolve(endpoint.host());
    } catch (UnknownHostException e) {
      long resolutionMillis = (System.nanoTime() - resolutionStartNanos) / 1_000_000L;
      return new ProbeResult(false, Collections.<String>emptyList(), resolutionMethod, resolutionMillis, 0,
                             String.format("can't resolve host %s: %s", endpoint.host(), RenderingUtils.reason(e)));
    } catch (Throwable t) {
      long resolutionMillis = (System.nanoTime() - resolutionStartNanos) / 1_000_000L;
      return new ProbeResult(false, Collections.<String>emptyList(), resolutionMethod, resolutionMillis, 0,
                             String.format("can't resolve host %s: %s", endpoint.host(), RenderingUtils.reason(t)));
    }
    long resolutionMillis = (System.nanoTime() - resolutionStartNanos) / 1_000_000L;
    List<String> resolvedIps = new ArrayList<>(addresses.length);
    for (InetAddress address : addresses) {
      resolvedIps.add(address.getHostAddress());
    }

    // The timer starts once, before the loop, so the reported time covers every address tried, not
    // just the last one.
    long startNanos = System.nanoTime();
    // Every resolved address must accept a connection. For example, with three addresses where the
    // second refuses, the endpoint fails on that address, and the time covers the first two
    // attempts. If the resolver returns no addresses, nothing is tried and the endpoint is
    // reported OK with ips=None.
    for (InetAddress address : addresses) {
      try {
        connector.connect(new InetSocketAddress(address, endpoint.port()), timeoutMillis);
      } catch (Throwable t) {
        long connectMillis = (System.nanoTime() - startNanos) / 1_000_000L;
        return new ProbeResult(false, resolvedIps, resolutionMethod, resolutionMillis, connectMillis,
                               String.format("can't connect to %s:%d: %s", address.getHostAddress(), endpoint.port(),
                                             RenderingUtils.reason(t)));
      }
    }
    long tcpMillis = (System.nanoTime() - startNanos) / 1_000_000L;
    // failureReason is null exactly when ok is true.
    return new ProbeResult(true, resolvedIps, resolutionMethod, resolutionMillis, tcpMillis, null);
  }

  /** Matches a dotted IPv4 literal. */
  static final Pattern IPV4_LITERAL =
      Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

  /** Returns true when the host is an IPv4 literal or contains a colon (IPv6 literal), so no name resolution is needed. */
  static boolean isIpLiteral(String host) {
    // A null host is never a literal. Any host containing a colon is treated as an IPv6 literal.
    return host != null && (IPV4_LITERAL.matcher(host).matches() || host.contains(":"));
  }

  /** Formats a passing or failing per-endpoint connectivity line. */
  static String formatEndpointResult(Endpoint endpoint, ProbeResult result) {
    String ips = result.resolvedIps().isEmpty() ? "None" : result.resolvedIps().toString();
    String resolution = String.format("resolution=%s (%d ms)", result.resolutionMethod().label(),
                                      result.resolutionMillis());
    if (result.ok()) {
      return String.format("OK     plane=%s host=%s port=%d ips=%s %s (%d ms)", endpoint.label(), endpoint.host(),
                           endpoint.port(), ips, resolution, result.durationMillis());
    }
    return String.format("FAILED plane=%s host=%s port=%d ips=%s %s : %s", endpoint.label(), endpoint.host(),
                         endpoint.port(), ips, resolution, result.failureReason());
  }

  static void writeCertChainBlock(Writer writer, String host, int port) throws IOException {
    writeCertChainBlock(writer, host, port, new Indenter());
  }

  static void writeCertChainBlock(Writer writer, String host, int port, Indenter indent) throws IOException {
    // The blank line separates this block from the connectivity block written just before it.
    writer.write(System.lineSeparator());
    writer.write(indent + String.format("Certificate chain (%s:%d):", host, port) + System.lineSeparator());
    Indenter fieldIndent = indent.child();
    CertChainResult chain;
    try {
      // Throwable is caught so a TLS setup failure still writes one "(not available: ...)" line
      // instead of aborting the operation.
      chain = captureCertChain(host, port);
    } catch (Throwable t) {
      // Best effort: a capture failure must not break the operation.
      LOGGER.info("Failed to capture the platform certificate chain", t);
      writer.write(fieldIndent + String.format("(not available: %s)", RenderingUtils.reason(t)) + System.lineSeparator());
      return;
    }
    renderCertChain(writer, chain, fieldIndent);
  }

  /**
   * Opens a TLS connection and reads the certificates the server presents.
   * <p>
   * The chain is captured with a trust manager that accepts everything, so a chain that would fail ordinary validation (a
   * missing intermediate or a self-signed intercept certificate) can still be read and reported. This is a diagnostic capture,
   * not an authentication decision: only the handshake is performed and no application data is sent.
   */
  static CertChainResult captureCertChain(String host, int port) throws Exception {
    return captureCertChain(host, port, CONNECT_TIMEOUT_MILLIS);
  }

  static CertChainResult captureCertChain(String host, int port, int timeoutMillis) throws Exception {
    CapturingTrustManager capturing = new CapturingTrustManager();

    SSLContext sslContext;
    try {
      // TLSv1.3 is preferred, falling back to TLSv1.2 only when the JVM has no TLSv1.3 context.
      // Any other failure propagates to writeCertChainBlock.
      sslContext = SSLContext.getInstance("TLSv1.3");
    } catch (NoSuchAlgorithmException e) {
      sslContext = SSLContext.getInstance("TLSv1.2");
    }
    // Null key managers and a null random source select the defaults. Only the trust manager is
    // replaced, so the chain can be recorded.
    sslContext.init(null, new TrustManager[] {capturing}, null);

    String handshakeError = null;
    try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket()) {
      // Connecting explicitly with the timeout bounds the TCP phase. Creating the socket already
      // connected would use no timeout.
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
      // Bound the handshake by the same timeout as the connect: the JDK default is
      // no socket timeout, so a stalled TLS handshake would otherwise block this read indefinitely.
      socket.setSoTimeout(timeoutMillis);
      // Client mode must be set before startHandshake.
      socket.setUseClientMode(true);
      try {
        SSLParameters sslParameters = socket.getSSLParameters();
        // Sending SNI makes a server that hosts several names present the certificate for this
        // host. SNIHostName throws IllegalArgumentException for a value it rejects.
        sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        socket.setSSLParameters(sslParameters);
      } catch (IllegalArgumentException ignored) {
        // The host can't be used as an SNI name; the handshake still proceeds without it.
      }
      socket.startHandshake();
    } catch (IOException e) {
      handshakeError = RenderingUtils.reason(e);
    }
    // Always read the chain presented during the (possibly failed) handshake.
    List<X509Certificate> peerChain = capturing.getCapturedChain();
    return new CertChainResult(peerChain, handshakeError);
  }

  /** Renders whether the handshake succeeded and the subject and issuer of each captured certificate. */
  static void renderCertChain(Writer writer, CertChainResult chain) throws IOException {
    renderCertChain(writer, chain, new Indenter().child());
  }

  static void renderCertChain(Writer writer, CertChainResult chain, Indenter indent) throws IOException {
    // A null handshake error means success.
    writer.write(indent + String.format("handshake: %s", chain.handshakeError() == null
        ? "success" : "FAILED: " + chain.handshakeError()) + System.lineSeparator());
    if (chain.certificates().isEmpty()) {
      writer.write(indent + "(no certificates presented)" + System.lineSeparator());
      return;
    }
    for (int i = 0; i < chain.certificates().size(); i++) {
      renderCertificate(writer, i, chain.certificates().get(i), indent);
    }
  }

  private static void renderCertificate(Writer writer, int index, X509Certificate certificate, Indenter indent)
      throws IOException {
    writer.write(indent + String.format("[%d]", index) + System.lineSeparator());
    Indenter fieldIndent = indent.child();
    try {
      // Throwable is caught per certificate so one unreadable certificate does not stop the rest
      // from rendering.
      writer.write(fieldIndent + String.format("subject=%s", safeName(certificate.getSubjectX500Principal())) + System.lineSeparator());
      writer.write(fieldIndent + String.format("issuer=%s", safeName(certificate.getIssuerX500Principal())) + System.lineSeparator());
    } catch (Throwable t) {
      writer.write(fieldIndent + String.format("(certificate details unavailable: %s)", RenderingUtils.reason(t))
          + System.lineSeparator());
    }
  }

  private static String safeName(Principal principal) {
    if (principal == null) {
      return "n/a";
    }
    String name = principal.getName();
    return (name == null || name.trim().isEmpty()) ? "n/a" : name;
  }

  /**
   * Opens a TLS connection like {@link #captureCertChain(String, int, int)} but also inspects the result: it records the
   * negotiated protocol/cipher and the client's enabled protocols, captures the chain, and evaluates two independent facts —
   * whether the leaf matches the host (SAN) and whether the whole chain validates against the JVM default trust store.
   * <p>
   * The handshake itself uses the same capturing (trust-all) trust manager so the chain is always read; the trust verdict is
   * computed afterwards by {@link #validateChain(List)}. Handshake errors are recorded rather than thrown.
   */
  static TlsInspectionResult inspectTls(String host, int port, int timeoutMillis) {
    CapturingTrustManager capturing = new CapturingTrustManager();
    SSLContext sslContext;
    try {
      // Unlike captureCertChain, a context failure here becomes a result value instead of an
      // exception.
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, new TrustManager[] {capturing}, null);
    } catch (GeneralSecurityException e) {
      return new TlsInspectionResult("n/a", "n/a", Collections.<String>emptyList(),
                                     Collections.<X509Certificate>emptyList(),
                                     "can't initialize TLS context: " + RenderingUtils.reason(e), false, false, "n/a");
    }

    String handshakeError = null;
    String negotiatedProtocol = "n/a";
    String negotiatedCipherSuite = "n/a";
    List<String> enabledProtocols = Collections.emptyList();
    try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket()) {
      socket.connect(new InetSocketAddress(host, port), timeoutMillis);
      socket.setSoTimeout(timeoutMillis);
      socket.setUseClientMode(true);
      // These are the client's enabled protocols, read before the handshake. They are reported
      // even when the handshake fails.
      enabledProtocols = Arrays.asList(socket.getEnabledProtocols());
      try {
        SSLParameters sslParameters = socket.getSSLParameters();
        sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        socket.setSSLParameters(sslParameters);
      } catch (IllegalArgumentException ignored) {
        // The host can't be used as an SNI name; the handshake still proceeds without it.
      }
      socket.startHandshake();
      // The session is read only after a successful handshake. On failure, protocol and cipher
      // stay "n/a".
      SSLSession session = socket.getSession();
      negotiatedProtocol = session.getProtocol();
      negotiatedCipherSuite = session.getCipherSuite();
    } catch (IOException e) {
      handshakeError = RenderingUtils.reason(e);
    }

    List<X509Certificate> chain = capturing.getCapturedChain();
    boolean hostnameMatches = false;
    boolean chainTrusted = false;
    String trustError = "n/a";
    // With no certificates, both verdicts stay false and trustError stays "n/a". The renderer then
    // prints only "(no certificates presented)".
    if (!chain.isEmpty()) {
      hostnameMatches = matchesHostname(host, chain.get(0));
      trustError = validateChain(chain);
      // The trust verdict does not depend on the hostname result. A chain can be trusted for a
      // host it does not name.
      chainTrusted = (trustError == null);
    }
    return new TlsInspectionResult(negotiatedProtocol, negotiatedCipherSuite, enabledProtocols, chain, handshakeError,
                                   hostnameMatches, chainTrusted, trustError);
  }

  /** Returns true when the leaf certificate's Subject Alternative Name matches the requested host (DNS/IP SAN, wildcard). */
  static boolean matchesHostname(String host, X509Certificate certificate) {
    try {
      // This returns null when the certificate has no SAN extension. The subject CN is never
      // consulted.
      Collection<List<?>> names = certificate.getSubjectAlternativeNames();
      if (names == null) {
        return false;
      }
      boolean hostIsIp = isIpLiteral(host);
      for (List<?> entry : names) {
        // Each entry is [Integer type, value]. Type 2 is dNSName and type 7 is iPAddress in X.509
        // GeneralName numbering.
        int type = (Integer) entry.get(0);
        String value = String.valueOf(entry.get(1));
        // IP SANs are compared as text against the host string.
        if (hostIsIp && type == 7 /* iPAddress */ && value.equalsIgnoreCase(host)) {
          return true;
        }
        if (!hostIsIp && type == 2 /* dNSName */ && matchesDnsName(host, value)) {
          return true;
        }
      }
      return false;
    } catch (CertificateException | RuntimeException e) {
      return false;
    }
  }

  /** Supports an exact DNS SAN match or a single-leftmost-label wildcard ({@code *.example.com}). */
  static boolean matchesDnsName(String host, String pattern) {
    if (pattern.equalsIgnoreCase(host)) {
      return true;
    }
    if (pattern.startsWith("*.")) {
      // The suffix keeps its leading dot. For example, "*.example.com" gives ".example.com";
      // "a.example.com" leaves label "a" and matches, while "a.b.example.com" leaves "a.b" and
      // does not.
      String suffix = pattern.substring(1);
      // The length check rejects a host equal to the bare suffix, so "example.com" never matches
      // "*.example.com".
      if (host.length() > suffix.length() && host.toLowerCase().endsWith(suffix.toLowerCase())) {
        String wildcardedLabel = host.substring(0, host.length() - suffix.length());
        return !wildcardedLabel.contains(".");
      }
    }
    return false;
  }

  /** Validates the captured chain against the JVM default trust store; returns null when valid, else the failure reason. */
  static String validateChain(List<X509Certificate> chain) {
    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore selects the JVM default trust store.
      trustManagerFactory.init((KeyStore) null);
      for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          ((X509TrustManager) trustManager).checkServerTrusted(chain.toArray(new X509Certificate[0]), "UNKNOWN");
          return null;
        }
      }
      return "no X509TrustManager available";
    } catch (GeneralSecurityException e) {
      return RenderingUtils.reason(e);
    }
  }

  /** Renders an active TLS inspection result: negotiation, trust verdicts and per-certificate validity windows. */
  static void renderTlsInspection(Writer writer, String host, TlsInspectionResult result) throws IOException {
    // The default indent is two levels deep.
    renderTlsInspection(writer, host, result, new Indenter().child().child());
  }

  static void renderTlsInspection(Writer writer, String host, TlsInspectionResult result, Indenter indent) throws IOException {
    writer.write(indent + "TLS inspection:" + System.lineSeparator());
    Indenter fieldIndent = indent.child();
    writer.write(fieldIndent + String.format("handshake: %s",
                                            result.handshakeError() == null ? "success" : "FAILED: " + result.handshakeError())
        + System.lineSeparator());
    writer.write(fieldIndent + String.format("protocol=%s cipher=%s clientEnabledProtocols=%s", result.negotiatedProtocol(),
                                            result.negotiatedCipherSuite(), result.enabledProtocols())
        + System.lineSeparator());
    if (result.certificates().isEmpty()) {
      writer.write(fieldIndent + "(no certificates presented)" + System.lineSeparator());
      return;
    }
    writer.write(fieldIndent + String.format("sanMatches(%s)=%s", host, result.hostnameMatches()) + System.lineSeparator());
    writer.write(fieldIndent + String.format("chainTrusted=%s%s", result.chainTrusted(),
                                            result.chainTrusted() ? "" : " (" + result.trustError() + ")")
        + System.lineSeparator());
    for (int i = 0; i < result.certificates().size(); i++) {
      X509Certificate certificate = result.certificates().get(i);
      // The current time is passed in as the reference instant for the expiry text.
      writer.write(fieldIndent + String.format("[%d] subject=%s expiry=%s", i, safeName(certificate.getSubjectX500Principal()),
                                              KeyStoreInspector.describeValidity(certificate, System.currentTimeMillis()))
          + System.lineSeparator());
    }
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return TroubleshootingOperationDefinition
        .of(PLATFORM_CONNECTIVITY_OPERATION_NAME, PLATFORM_CONNECTIVITY_OPERATION_DESCRIPTION, new ArgumentDefinition[0]);
  }

  // ---------------------------------------------------------------------------------------------
  // Collaborators (injectable so the connectivity paths can be exercised without real network access).
  // ---------------------------------------------------------------------------------------------

  /** A platform endpoint to probe: host, port and the plane it belongs to. */
  static final class Endpoint {

    private final String host;
    private final int port;
    private final String label;

    Endpoint(String host, int port, String label) {
      this.host = host;
      this.port = port;
      this.label = label;
    }

    String host() {
      return host;
    }

    int port() {
      return port;
    }

    String label() {
      return label;
    }
  }

  /**
   * Outcome of a single endpoint probe. The {@code resolutionMethod} and {@code resolutionMillis} record how long (and by what
   * means) the host was turned into addresses, separate from the TCP connect duration, so a slow DNS lookup is distinguishable
   * from a slow connect.
   */
  static final class ProbeResult {

    private final boolean ok;
    private final List<String> resolvedIps;
    private final ResolutionMethod resolutionMethod;
    private final long resolutionMillis;
    private final long durationMillis;
    private final String failureReason;

    ProbeResult(boolean ok, List<String> resolvedIps, ResolutionMethod resolutionMethod, long resolutionMillis,
                long durationMillis, String failureReason) {
      this.ok = ok;
      // The list is copied, so later changes to the caller's list do not alter a finished report.
      this.resolvedIps = new ArrayList<>(resolvedIps);
      this.resolutionMethod = resolutionMethod;
      this.resolutionMillis = resolutionMillis;
      this.durationMillis = durationMillis;
      this.failureReason = failureReason;
    }

    boolean ok() {
      return ok;
    }

    List<String> resolvedIps() {
      return resolvedIps;
    }

    ResolutionMethod resolutionMethod() {
      return resolutionMethod;
    }

    long resolutionMillis() {
      return resolutionMillis;
    }

    long durationMillis() {
      return durationMillis;
    }

    String failureReason() {
      return failureReason;
    }
  }

  /** How an endpoint host was turned into addresses before the TCP connect. */
  enum ResolutionMethod {
    /** The host is already an IP literal, so no name lookup was needed. */
    LITERAL("literal"),
    /** The host is a name that had to be resolved by DNS. */
    DNS("dns");

    private final String label;

    ResolutionMethod(String label) {
      this.label = label;
    }

    String label() {
      return label;
    }
  }

  /** An endpoint and its (possibly failed) probe result, kept together so results survive parallel probing. */
  static final class EndpointReport {

    private final Endpoint endpoint;
    private final ProbeResult result;

    EndpointReport(Endpoint endpoint, ProbeResult result) {
      this.endpoint = endpoint;
      this.result = result;
    }

    Endpoint endpoint() {
      return endpoint;
    }

    ProbeResult result() {
      return result;
    }
  }

  /** Result of a TLS capture: the captured chain plus any handshake error (non-null when the handshake failed). */
  static final class CertChainResult {

    private final List<X509Certificate> certificates;
    private final String handshakeError;

    CertChainResult(List<X509Certificate> certificates, String handshakeError) {
      // The list is stored as given, without a copy.
      this.certificates = certificates;
      this.handshakeError = handshakeError;
    }

    List<X509Certificate> certificates() {
      return certificates;
    }

    String handshakeError() {
      return handshakeError;
    }
  }

  /**
   * Result of an active TLS inspection (see {@link #inspectTls(String, int, int)}): the negotiated protocol/cipher, the
   * client-enabled protocols, the captured chain and the hostname/trust verdicts.
   */
  static final class TlsInspectionResult {

    private final String negotiatedProtocol;
    private final String negotiatedCipherSuite;
    private final List<String> enabledProtocols;
    private final List<X509Certificate> certificates;
    private final String handshakeError;
    private final boolean hostnameMatches;
    private final boolean chainTrusted;
    private final String trustError;

    TlsInspectionResult(String negotiatedProtocol, String negotiatedCipherSuite, List<String> enabledProtocols,
                        List<X509Certificate> certificates, String handshakeError, boolean hostnameMatches, boolean chainTrusted,
                        String trustError) {
      this.negotiatedProtocol = negotiatedProtocol;
      this.negotiatedCipherSuite = negotiatedCipherSuite;
      this.enabledProtocols = enabledProtocols;
      this.certificates = certificates;
      this.handshakeError = handshakeError;
      this.hostnameMatches = hostnameMatches;
      this.chainTrusted = chainTrusted;
      this.trustError = trustError;
    }

    String negotiatedProtocol() {
      return negotiatedProtocol;
    }

    String negotiatedCipherSuite() {
      return negotiatedCipherSuite;
    }

    List<String> enabledProtocols() {
      return enabledProtocols;
    }

    List<X509Certificate> certificates() {
      return certificates;
    }

    String handshakeError() {
      return handshakeError;
    }

    boolean hostnameMatches() {
      return hostnameMatches;
    }

    boolean chainTrusted() {
      return chainTrusted;
    }

    String trustError() {
      return trustError;
    }
  }

  /** Resolves a host name to its IP addresses. */
  interface Resolver {
    InetAddress[] resolve(String host) throws UnknownHostException;
  }

  /**
   * For an IP literal, getAllByName returns the address without a lookup.
   */
  private static final Resolver DEFAULT_RESOLVER = InetAddress::getAllByName;

  /** Opens a TCP connection to a resolved address within the timeout. */
  interface Connector {

    void connect(InetSocketAddress address, int timeoutMillis) throws IOException;
  }

  static Connector socketConnector() {
    return new SocketConnector();
  }

  private static final class SocketConnector implements Connector {

    @Override
    public void connect(InetSocketAddress address, int timeoutMillis) throws IOException {
      // The socket is closed as soon as connect returns, so only the TCP handshake is checked.
      try (Socket socket = new Socket()) {
        socket.connect(address, timeoutMillis);
      }
    }
  }

  /**
   * Trust manager that accepts anything and records the peer chain for later rendering and inspection. It is only used for
   * diagnostic handshakes; the socket is closed after the handshake without exchanging application data.
   */
  private static final class CapturingTrustManager implements X509TrustManager {

    /**
     * The chain starts as an empty array, so getCapturedChain returns an empty list when no server
     * chain was seen.
     */
    private final AtomicReference<X509Certificate[]> capturedChain = new AtomicReference<>(new X509Certificate[0]);

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
      // A null chain is ignored, keeping any chain already captured.
      if (chain != null) {
        capturedChain.set(chain);
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }

    List<X509Certificate> getCapturedChain() {
      // Arrays.asList returns a fixed-size view over the stored array.
      return Arrays.asList(capturedChain.get());
    }
  }
}
