package examples.troubleshooting;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.config.internal.context.ConnectionsDataExtractor;
import org.mule.runtime.metrics.api.snapshot.InProcessMetricsReader;
import org.mule.runtime.metrics.api.snapshot.MetricMeasurement;
import org.mule.runtime.metrics.exporter.config.impl.OpenTelemetryAutoConfigurableMeterExporterConfiguration;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderListener;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigCreation;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigResolutionFailure;
import org.mule.runtime.module.launcher.MuleContainer;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingService;
import org.mule.runtime.standin.component.StandInComponentLocator;
import org.mule.runtime.standin.config.StandInConfigurationInstance;
import org.mule.runtime.standin.config.StandInConfigurationProvider;
import org.mule.runtime.standin.config.StandInConnectionPoolStats;
import org.mule.runtime.standin.config.StandInSocketConnectionProvider;
import org.mule.runtime.standin.deployment.StandInApplication;
import org.mule.runtime.standin.deployment.StandInRegistry;
import org.mule.runtime.standin.metrics.StandInMetricMeasurement;
import org.mule.runtime.standin.tls.StandInTlsContextFactory;
import org.mule.runtime.standin.tls.StandInTlsStoreConfiguration;

/**
 * Plays the host for the troubleshooting service: starts the container, deploys an application "orders" with two socket
 * configurations (one with a TLS key store generated here and pool statistics, one pointing at a closed port), a dynamic
 * configuration and an error metric into the container's deployment service, then runs every troubleshooting operation
 * through the service the container started, and stops the container.
 * <p>
 * Network: names resolve only through a hosts file of this machine, and connections to other addresses go through a SOCKS
 * proxy setting on loopback where nothing listens, so no probe leaves this machine.
 */
public class TroubleshootingExample {

  private static final QName PARAMETERS = new QName("config", "componentParameters");
  private static final QName IDENTIFIER = new QName("config", "componentIdentifier");
  private static final ExtensionModel SOCKETS = () -> "sockets";

  public static void main(String[] args) throws Exception {
    Path work = Files.createTempDirectory("troubleshooting-example");
    List<String> names = new ArrayList<>(List.of("127.0.0.1 localhost", "::1 localhost"));
    Path hostname = Path.of("/proc/sys/kernel/hostname");
    if (Files.isReadable(hostname)) {
      names.add("127.0.0.1 " + Files.readString(hostname).trim());
    }
    Path hosts = Files.write(work.resolve("hosts"), names);
    System.setProperty("jdk.net.hosts.file", hosts.toString());
    System.setProperty("socksProxyHost", "127.0.0.1");
    System.setProperty("socksProxyPort", String.valueOf(closedPort()));
    String keyStore = generateKeyStore(work);

    try (ServerSocket server = new ServerSocket(0)) {
      Thread acceptor = new Thread(() -> acceptAll(server), "example-server");
      acceptor.setDaemon(true);
      acceptor.start();

      MuleContainer container = new MuleContainer(args);
      container.start();
      container.getDeploymentService().deploy(deployOrders(server.getLocalPort(), closedPort(), keyStore));
      TroubleshootingService service = container.getContainerServices().stream().filter(TroubleshootingService.class::isInstance)
          .map(TroubleshootingService.class::cast).findFirst().orElseThrow();
      Thread.sleep(500); // lets the first periodic DNS health check complete
      for (TroubleshootingOperationDefinition definition : service.getAvailableOperations()) {
        System.out.println("===== " + definition.getName() + " =====");
        System.out.println(service.executeOperation(definition.getName(), Collections.emptyMap()));
      }
      System.out.println("===== connectorsState application=missing =====");
      System.out.println(service.executeOperation("connectorsState", Map.of("application", "missing")));
      container.stop();
    }
  }

  private static StandInApplication deployOrders(int serverPort, int closedPort, String keyStore) throws Exception {
    StandInApplication app = new StandInApplication("orders", TroubleshootingExample.class.getClassLoader());
    app.start();
    StandInRegistry registry = app.getRegistry();

    StandInTlsStoreConfiguration store = new StandInTlsStoreConfiguration(keyStore, "changeit", "PKCS12", "orders");
    TlsContextFactory tls = new StandInTlsContextFactory("orders-tls", store, null, new String[] {"TLSv1.3"}, null);
    StandInConfigurationProvider orders =
        new StandInConfigurationProvider("orders-config", SOCKETS, false, new StandInSocketConnectionProvider("127.0.0.1",
                                                                                                              serverPort, tls));
    orders.get(null).getStatistics().setConnectionPoolStats(new StandInConnectionPoolStats(9, 1, 10, 5, 12, 40, 31, 2));
    orders.get(null).getStatistics().addActiveComponent();
    orders.get(null).getStatistics().recordUse();
    orders.get(null).getStatistics().recordConnectionAttempt(null);
    StandInConfigurationProvider broken =
        new StandInConfigurationProvider("broken-config", SOCKETS, false, new StandInSocketConnectionProvider("127.0.0.1",
                                                                                                              closedPort, null));
    broken.get(null).getStatistics().recordConnectionAttempt(new ConnectionException("Connection refused",
                                                                                     new IOException("port closed")));
    // the dynamic configuration resolves once, then fails: the host announces both to the registry's listeners
    StandInConfigurationProvider dynamic = new StandInConfigurationProvider("dynamic-config", SOCKETS, true, null);
    StandInConfigurationInstance created = dynamic.get(null);
    created.getStatistics().recordUse();
    IllegalStateException unresolved = new IllegalStateException("expression 'vars.host' resolved to null");
    registry.lookupAllByType(ConfigurationProviderListener.class).forEach(l -> {
      l.onInstanceRegistered(orders, orders.get(null));
      l.onInstanceRegistered(broken, broken.get(null));
      l.onInstanceRegistered(dynamic, created);
      l.onCreation(dynamic, created, new DynamicConfigCreation(System.currentTimeMillis(), "orders-flow/processors/1"));
      l.onResolutionFailure(dynamic, new DynamicConfigResolutionFailure(System.currentTimeMillis(), unresolved));
    });

    StandInComponentLocator locator = new StandInComponentLocator();
    locator.addComponent("orders-config", Map.of(IDENTIFIER, "sockets:config",
                                                 PARAMETERS, Map.of("host", "127.0.0.1", "port", "" + serverPort)));
    locator.addComponent("broken-config", Map.of(IDENTIFIER, "sockets:config",
                                                 PARAMETERS, Map.of("host", "127.0.0.1", "port", "" + closedPort)));
    locator.addComponent("orders-flow/processors/0", Map.of(PARAMETERS, Map.of("config-ref", "orders-config")));
    app.getRegistry().registerObject("_muleConfigurationComponentLocator", locator);
    app.getRegistry().registerObject("_muleConnectionsDataExtractor", new ConnectionsDataExtractor(locator));
    app.getRegistry().registerObject("orders-config", orders);
    app.getRegistry().registerObject("broken-config", broken);
    app.getRegistry().registerObject("dynamic-config", dynamic);
    app.getRegistry().registerObject("_muleInProcessMetricsReader", (InProcessMetricsReader) () -> List.of(
        errorCount("SOCKETS:CONNECTIVITY", "orders-flow/processors/0", 3),
        errorCount("MULE:EXPRESSION", "orders-flow/processors/1", 1)));
    app.getRegistry().registerObject("_muleSpanExporterConfiguration", signalConfiguration(Map.of(
        "mule.openTelemetry.tracer.exporter.enabled", "true",
        "mule.openTelemetry.tracer.exporter.endpoint", "http://user:secret@127.0.0.1:4318/v1/traces")));
    app.getRegistry().registerObject("_muleMeterExporterConfiguration", new OpenTelemetryAutoConfigurableMeterExporterConfiguration(
        signalConfiguration(Map.of("mule.openTelemetry.meter.exporter.enabled", "true"))));
    return app;
  }

  private static ObservabilitySignalConfiguration signalConfiguration(Map<String, String> properties) {
    return new AbstractObservabilitySignalConfiguration() {

      @Override
      public String getStringValue(String key) {
        return properties.get(key);
      }
    };
  }

  private static MetricMeasurement errorCount(String errorType, String location, long count) {
    return new StandInMetricMeasurement("org.mule.runtime.errors", "error-count",
                                        Map.of("mule.error.type", errorType, "mule.connector.namespace", "sockets",
                                               "mule.operation.name", "send", "mule.component.location", location),
                                        count);
  }

  /** A key pair whose certificate expires in 20 days, made with the JDK's keytool. */
  private static String generateKeyStore(Path work) throws Exception {
    File file = work.resolve("orders.p12").toFile();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "orders",
                                         "-keyalg", "RSA", "-keysize", "2048", "-validity", "20", "-dname", "CN=localhost",
                                         "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit")
                                             .inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    return file.getPath();
  }

  private static int closedPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static void acceptAll(ServerSocket server) {
    try {
      while (true) {
        server.accept().close();
      }
    } catch (IOException e) {
      // server closed
    }
  }
}
