package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.util.Collections.emptyMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.config.internal.context.ConnectionsDataExtractor;
import org.mule.runtime.connectivity.internal.connection.DefaultConnectionManager;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.metrics.api.snapshot.InProcessMetricsReader;
import org.mule.runtime.metrics.api.snapshot.MetricMeasurement;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderListener;
import org.mule.runtime.module.launcher.MuleContainer;
import org.mule.runtime.module.launcher.SimpleSchedulerService;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigCreation;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigResolutionFailure;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationException;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingService;
import org.mule.runtime.module.troubleshooting.internal.DefaultTroubleshootingService;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.KeyStoreInspector;
import org.mule.runtime.standin.component.StandInComponentLocator;
import org.mule.runtime.standin.config.StandInConfigurationInstance;
import org.mule.runtime.standin.config.StandInConfigurationProvider;
import org.mule.runtime.standin.config.StandInConnectionPoolStats;
import org.mule.runtime.standin.config.StandInSocketConnectionProvider;
import org.mule.runtime.standin.deployment.StandInApplication;
import org.mule.runtime.standin.deployment.StandInDeploymentService;
import org.mule.runtime.standin.deployment.StandInRegistry;
import org.mule.runtime.standin.metrics.StandInMetricMeasurement;
import org.mule.runtime.standin.tls.StandInTlsContextFactory;
import org.mule.runtime.standin.tls.StandInTlsStoreConfiguration;
import org.slf4j.LoggerFactory;

/**
 * Every operation through the service, against applications deployed in the host stand-in; all network use is on loopback.
 */
class TroubleshootingServiceTest {

  private static final QName PARAMETERS = new QName("config", "componentParameters");
  private static final QName IDENTIFIER = new QName("config", "componentIdentifier");
  private static final ExtensionModel SOCKETS = () -> "sockets";

  @TempDir
  static Path dir;

  private static ServerSocket server;
  private static int closedPort;
  private static SimpleSchedulerService schedulerService;
  private static DefaultTroubleshootingService service;

  @BeforeAll
  static void deploy() throws Exception {
    server = new ServerSocket(0);
    Thread acceptor = new Thread(() -> {
      try {
        while (true) {
          server.accept().close();
        }
      } catch (IOException e) {
        // closed
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
    try (ServerSocket closed = new ServerSocket(0)) {
      closedPort = closed.getLocalPort();
    }
    String keyStore = dir.resolve("orders.p12").toString();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "orders",
                                         "-keyalg", "RSA", "-validity", "20", "-dname", "CN=localhost", "-storetype", "PKCS12",
                                         "-keystore", keyStore, "-storepass", "changeit").start();
    assertEquals(0, keytool.waitFor());

    StandInDeploymentService deploymentService = new StandInDeploymentService();
    deploymentService.deploy(orders(keyStore));
    deploymentService.deploy(new StandInApplication("idle", TroubleshootingServiceTest.class.getClassLoader()));
    deploymentService.deploy(faulty());

    schedulerService = new SimpleSchedulerService();
    PlatformConnectivityOperation platformConnectivity =
        new PlatformConnectivityOperation(() -> List.of(new PlatformConnectivityOperation.Endpoint("127.0.0.1",
                                                                                                  server.getLocalPort(),
                                                                                                  "loopback")),
                                          PlatformConnectivityOperation.socketConnector(), "127.0.0.1", closedPort);
    PeriodicDnsHealthCheck dnsHealthCheck =
        new PeriodicDnsHealthCheck(() -> DnsHealthCheck.check(host -> {
          if (host.endsWith(".invalid")) {
            throw new java.net.UnknownHostException(host);
          }
          return new InetAddress[] {InetAddress.getLoopbackAddress()};
        }, "control.test", "probe.invalid"), System::currentTimeMillis);
    service = new DefaultTroubleshootingService(List.of(new ConnectorsStateOperation(deploymentService),
                                                        new JvmAgentsOperation(), new SystemInfoOperation(),
                                                        new ConnectionCountOperation(),
                                                        new ErrorMetricsOperation(deploymentService),
                                                        new HealthSignalsOperation(deploymentService),
                                                        new KeyStoreInventoryOperation(deploymentService),
                                                        new LiveConnectivityTestOperation(deploymentService,
                                                                                          () -> List.of(schedulerService)),
                                                        new MemoryDetailOperation(), new NetworkInfoOperation(),
                                                        new OtelExportersStateOperation(deploymentService,
                                                                                        LoggerFactory.getLogger("test"),
                                                                                        () -> signal(Map.of(
                                                                                            "mule.openTelemetry.logging.exporter.type",
                                                                                            "HTTP"))),
                                                        platformConnectivity,
                                                        new StaticTcpProbingOperation(deploymentService),
                                                        new RequiredArgumentOperation()),
                                                schedulerService, dnsHealthCheck);
    service.start();
  }

  @AfterAll
  static void undeploy() throws IOException {
    service.stop();
    schedulerService.stop();
    server.close();
  }

  private static StandInApplication orders(String keyStore) throws Exception {
    StandInApplication app = new StandInApplication("orders", TroubleshootingServiceTest.class.getClassLoader());
    app.start();
    StandInRegistry registry = app.getRegistry();
    StandInTlsContextFactory tls =
        new StandInTlsContextFactory("orders-tls", new StandInTlsStoreConfiguration(keyStore, "changeit", "PKCS12", "orders"),
                                     null, null, null);
    StandInConfigurationProvider orders =
        staticConfig(registry, "orders-config", new StandInSocketConnectionProvider("127.0.0.1", server.getLocalPort(), tls));
    orders.get(null).getStatistics().setConnectionPoolStats(new StandInConnectionPoolStats(9, 1, 10, 5, 12, 40, 31, 2));
    StandInConfigurationProvider broken =
        staticConfig(registry, "broken-config", new StandInSocketConnectionProvider("127.0.0.1", closedPort, null));
    // a dynamic configuration that resolved once (from flow/processors/1), then failed
    StandInConfigurationProvider dynamic = new StandInConfigurationProvider("dynamic-config", SOCKETS, true, null);
    StandInConfigurationInstance created = dynamic.get(null);
    registry.lookupAllByType(ConfigurationProviderListener.class).forEach(l -> {
      l.onInstanceRegistered(dynamic, created);
      l.onCreation(dynamic, created, new DynamicConfigCreation(System.currentTimeMillis(), "flow/processors/1"));
      l.onResolutionFailure(dynamic, new DynamicConfigResolutionFailure(System.currentTimeMillis(),
                                                                        new IllegalStateException("no host")));
    });

    StandInComponentLocator locator = new StandInComponentLocator();
    locator.addComponent("orders-config", Map.of(IDENTIFIER, "sockets:config", PARAMETERS,
                                                 Map.of("host", "127.0.0.1", "port", "" + server.getLocalPort())));
    locator.addComponent("broken-config", Map.of(IDENTIFIER, "sockets:config", PARAMETERS,
                                                 Map.of("host", "127.0.0.1", "port", "" + closedPort)));
    locator.addComponent("orders-flow/processors/0", Map.of(PARAMETERS, Map.of("config-ref", "orders-config")));
    app.getRegistry().registerObject("_muleConfigurationComponentLocator", locator);
    app.getRegistry().registerObject("extractor", new ConnectionsDataExtractor(locator));
    app.getRegistry().registerObject("orders-config", orders);
    app.getRegistry().registerObject("broken-config", broken);
    app.getRegistry().registerObject("dynamic-config", dynamic);
    app.getRegistry().registerObject("_muleInProcessMetricsReader", (InProcessMetricsReader) () -> List
        .of(errorCount("SOCKETS:CONNECTIVITY", 3), errorCount("MULE:EXPRESSION", 1)));
    app.getRegistry().registerObject("_muleSpanExporterConfiguration", signal(Map.of(
        "mule.openTelemetry.tracer.exporter.endpoint", "http://user:secret@127.0.0.1:4318/v1/traces")));
    return app;
  }

  /** An application whose connection test throws, with a cached provider bound to its other configuration. */
  private static StandInApplication faulty() throws Exception {
    StandInApplication app = new StandInApplication("faulty", TroubleshootingServiceTest.class.getClassLoader());
    app.start();
    app.getRegistry().registerObject("faulty-config", staticConfig(app.getRegistry(), "faulty-config",
                                                                   new StandInSocketConnectionProvider("127.0.0.1", closedPort,
                                                                                                       null)));
    StandInConfigurationProvider cached =
        staticConfig(app.getRegistry(), "cached-config", new CachedSocketProvider(server.getLocalPort()));
    app.getRegistry().registerObject("cached-config", cached);
    DefaultConnectionManager manager = app.getRegistry().<DefaultConnectionManager>lookupByName("_muleConnectionManager").get();
    manager.bind(cached.get(null).getValue(), cached.get(null).getConnectionProvider().get());
    app.getRegistry().registerObject("_muleConnectionManager", new ConnectionManager() {

      @Override
      public boolean hasBinding(Object config) {
        return manager.hasBinding(config);
      }

      @Override
      public ConnectionValidationResult testConnectivity(ConfigurationInstance instance) {
        throw new IllegalStateException("connector crashed");
      }
    });
    return app;
  }

  /** A static configuration over the connection, announced to the listeners of its application's registry as the host does. */
  private static StandInConfigurationProvider staticConfig(StandInRegistry registry, String name,
                                                           StandInSocketConnectionProvider connection) {
    StandInConfigurationProvider config = new StandInConfigurationProvider(name, SOCKETS, false, connection);
    registry.lookupAllByType(ConfigurationProviderListener.class).forEach(l -> l.onInstanceRegistered(config, config.get(null)));
    return config;
  }

  private static ObservabilitySignalConfiguration signal(Map<String, String> properties) {
    return new AbstractObservabilitySignalConfiguration() {

      @Override
      public String getStringValue(String key) {
        return properties.get(key);
      }
    };
  }

  private static MetricMeasurement errorCount(String errorType, long count) {
    return new StandInMetricMeasurement("org.mule.runtime.errors", "error-count",
                                        Map.of("mule.error.type", errorType, "mule.connector.namespace", "sockets",
                                               "mule.operation.name", "send", "mule.component.location",
                                               "orders-flow/processors/0"),
                                        count);
  }

  private static String run(String operation, Map<String, String> arguments) throws TroubleshootingOperationException {
    return service.executeOperation(operation, arguments);
  }

  @Test
  void connectorsState() throws Exception {
    String text = run("connectorsState", emptyMap());
    assertTrue(text.contains("Pool Info:               active=9 idle=1 maxTotal=10"), text);
    assertTrue(text.contains("Usages:\n      orders-flow/processors/0\n"), text);
    assertTrue(text.contains("Subject:        CN=localhost"), text);
    assertTrue(text.contains("Last Resolution Failure: "), text);
    assertTrue(text.contains("IllegalStateException: no host"), text);
    assertTrue(text.contains("Triggered by:          flow/processors/1"), text);
    assertTrue(text.contains("Application is not started \u2014 no artifact context available."), text);
    assertEquals("Application 'missing' not found.\n", run("connectorsState", Map.of("application", "missing")));
  }

  @Test
  void jvmAgents() throws Exception {
    assertTrue(run("jvmAgents", emptyMap()).contains("agents attached dynamically"));
    assertEquals("launch=/opt/agent.jar,****", JvmAgentsOperation.maskSensitiveOptions("launch=/opt/agent.jar,c2VjcmV0LXRva2VuLXZhbHVl=="));
  }

  @Test
  void systemInfo() throws Exception {
    String text = run("systemInfo", emptyMap());
    assertTrue(text.contains("host.os.name=" + System.getProperty("os.name")), text);
    assertTrue(text.matches("(?s).*host\\.memory\\.total=\\d+\\.\\d (GiB|MiB).*"), text);
  }

  @Test
  void connectionCount() throws Exception {
    assertTrue(run("connectionCount", emptyMap()).matches("conns\\.count=(\\d+|n/a)\n"));
  }

  @Test
  void errorMetrics() throws Exception {
    String text = run("errorMetrics", emptyMap());
    assertTrue(text.contains("Application: orders\n  Total errors: 4\n"), text);
    assertTrue(text.matches("(?s).*SOCKETS:CONNECTIVITY \\.+ 3\n.*"), text);
    assertTrue(text.contains("Application: idle"), text);
  }

  @Test
  void healthSignals() throws Exception {
    String text = run("healthSignals", emptyMap());
    assertTrue(text.contains("config=orders-config store=" + dir.resolve("orders.p12") + " alias=orders subject=CN=localhost "
        + "(expires within 30 days, remainingDays=19)"), text);
    assertTrue(text.contains("Connection pool near exhaustion: application=orders config=orders-config (active=9, maxTotal=10)"),
               text);
  }

  @Test
  void keyStoreInventory() throws Exception {
    String text = run("keyStoreInventory", Map.of("application", "orders"));
    assertTrue(text.contains("    - alias=orders type=PrivateKeyEntry validity=valid (expires in 19 day(s))\n"), text);
    assertFalse(text.contains("JVM Trust Store"), text);
    KeyStore keyStore = KeyStore.getInstance(dir.resolve("orders.p12").toFile(), "changeit".toCharArray());
    assertEquals(1, KeyStoreInspector.collectCertificates(keyStore, "Orders").size());
  }

  @Test
  void liveConnectivityTest() throws Exception {
    String text = run("liveConnectivityTest", emptyMap());
    assertTrue(text.contains("  orders-config : OK\n"), text);
    assertTrue(text.contains("  broken-config : FAILED (Could not connect to 127.0.0.1:" + closedPort), text);
    assertTrue(text.contains("  faulty-config : FAILED (java.lang.IllegalStateException: connector crashed)\n"), text);
    assertTrue(text.contains("  cached-config : SKIPPED (cached connection is bound and in use"), text);
    assertTrue(run("liveConnectivityTest", Map.of("application", "faulty", "force", "true"))
        .contains("  cached-config : FAILED (java.lang.IllegalStateException: connector crashed) [forced"));
  }

  @Test
  void memoryDetail() throws Exception {
    String text = run("memoryDetail", emptyMap());
    assertTrue(text.matches("(?s)Heap:\n  heap\\.init=.*heap\\.used/committed=\\d+\\.\\d%\n.*Garbage Collectors:\n.*"), text);
  }

  @Test
  void networkInfo() throws Exception {
    String text = run("networkInfo", emptyMap());
    assertTrue(text.contains("Interfaces:\n"), text);
    assertTrue(text.contains("local=[::]:" + server.getLocalPort()) || text.contains(":" + server.getLocalPort() + " "), text);
  }

  @Test
  void exportersState() throws Exception {
    String text = run("exportersState", Map.of("application", "orders"));
    assertTrue(text.contains("  Logging:\n    exporters: 1\n      [0] type: HTTP\n"), text);
    assertTrue(text.contains("  Tracing:\n    exporters: 1\n      [0] endpoint: http://<redacted>@127.0.0.1:4318/v1/traces\n"),
               text);
    assertTrue(text.contains("  Metrics:\n    (not configured)\n"), text);
  }

  @Test
  void platformConnectivityShowsTheDnsHealthCheck() throws Exception {
    String text = run("platformConnectivity", emptyMap());
    assertTrue(text.contains("  OK     plane=loopback host=127.0.0.1 port=" + server.getLocalPort()), text);
    assertTrue(text.contains("DNS health check:\n  control  OK        host=control.test ips=[127.0.0.1]\n"
        + "  negative OK        host=probe.invalid : correctly did not resolve\n"), text);
    assertTrue(text.contains("Certificate chain (127.0.0.1:" + closedPort + "):"), text);
  }

  @Test
  void staticTcpProbing() throws Exception {
    String text = run("staticTcpProbing", Map.of("application", "orders"));
    assertTrue(text.contains("  OK      orders-config(sockets:config) host=127.0.0.1 port=" + server.getLocalPort()), text);
    assertTrue(text.contains("  FAILED  broken-config(sockets:config) host=127.0.0.1 port=" + closedPort), text);
    assertTrue(text.contains("Summary: 1 OK, 1 FAILED, 0 SKIPPED"), text);
  }

  @Test
  void theContainerStartsTheServiceWithTheThirteenOperationsOverItsDeploymentService() throws Exception {
    MuleContainer container = new MuleContainer(new String[0]);
    container.start();
    try {
      container.getDeploymentService().deploy(faulty());
      TroubleshootingService found = container.getContainerServices().stream().filter(TroubleshootingService.class::isInstance)
          .map(TroubleshootingService.class::cast).findFirst().orElseThrow();
      assertEquals(List.of("connectorsState", "jvmAgents", "systemInfo", "connectionCount", "errorMetrics", "healthSignals",
                           "keyStoreInventory", "liveConnectivityTest", "memoryDetail", "networkInfo", "exportersState",
                           "platformConnectivity", "staticTcpProbing"),
                   found.getAvailableOperations().stream().map(TroubleshootingOperationDefinition::getName).toList());
      assertTrue(found.executeOperation("connectorsState", emptyMap()).contains("  cached-config\n"));
    } finally {
      container.stop();
    }
  }

  @Test
  void argumentErrors() {
    assertTrue(assertThrows(TroubleshootingOperationException.class, () -> run("nope", emptyMap())).getMessage()
        .startsWith("Unknown operation 'nope'"));
    assertEquals("Unknown argument 'app' for operation 'connectorsState'",
                 assertThrows(TroubleshootingOperationException.class, () -> run("connectorsState", Map.of("app", "x")))
                     .getMessage());
    assertEquals("Missing required argument 'target' for operation 'required'",
                 assertThrows(TroubleshootingOperationException.class, () -> run("required", emptyMap())).getMessage());
  }

  @Test
  void runAllSkipsTheRunOnDemandOperations() {
    String text = service.executeAllOperations();
    assertTrue(text.contains("=== connectorsState ===\n"), text);
    assertTrue(text.contains("=== staticTcpProbing ===\n"), text);
    assertTrue(text.contains("=== required ===\n(Missing required argument 'target'"), text);
    assertFalse(text.contains("=== connectionCount ==="), text);
    assertFalse(text.contains("=== liveConnectivityTest ==="), text);
    assertFalse(text.contains("=== platformConnectivity ==="), text);
  }

  private static final class RequiredArgumentOperation implements TroubleshootingOperation {

    @Override
    public TroubleshootingOperationDefinition getDefinition() {
      return TroubleshootingOperationDefinition.of("required", "needs a target", ArgumentDefinition.of("target", "t", true));
    }

    @Override
    public TroubleshootingOperationCallback getCallback() {
      return (arguments, writer) -> writer.write(arguments.get("target"));
    }
  }

  private static final class CachedSocketProvider extends StandInSocketConnectionProvider
      implements CachedConnectionProvider<Socket> {

    CachedSocketProvider(int port) {
      super("127.0.0.1", port, null);
    }
  }
}
