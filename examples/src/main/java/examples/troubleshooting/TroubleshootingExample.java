package examples.troubleshooting;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.config.internal.context.ConnectionsDataExtractor;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.metrics.api.snapshot.InProcessMetricsReader;
import org.mule.runtime.metrics.api.snapshot.MetricMeasurement;
import org.mule.runtime.metrics.api.snapshot.MetricValue;
import org.mule.runtime.metrics.exporter.config.impl.OpenTelemetryAutoConfigurableMeterExporterConfiguration;
import org.mule.runtime.module.deployment.impl.internal.MuleArtifactResourcesRegistry;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderListener;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigCreation;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigResolutionFailure;
import org.mule.runtime.module.launcher.SimpleSchedulerService;
import org.mule.runtime.module.launcher.SimpleServiceRepository;
import org.mule.runtime.module.launcher.privileged.ContainerServiceProvider;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingService;
import org.mule.runtime.standin.component.StandInComponentLocator;
import org.mule.runtime.standin.config.StandInConfigurationInstance;
import org.mule.runtime.standin.config.StandInConnectionPoolStats;
import org.mule.runtime.standin.deployment.StandInApplication;
import org.mule.runtime.standin.deployment.StandInDeploymentService;
import org.mule.runtime.standin.tls.StandInTlsContextFactory;
import org.mule.runtime.standin.tls.StandInTlsStoreConfiguration;

/**
 * Plays the host for the troubleshooting service: deploys an application "orders" with two socket configurations (one with a
 * TLS key store generated here and pool statistics, one pointing at a closed port), a dynamic configuration and an error
 * metric, then runs every troubleshooting operation through the service.
 * <p>
 * Network: names resolve only through a hosts file of this machine, and connections to other addresses go through a SOCKS
 * proxy setting on loopback where nothing listens, so no probe leaves this machine.
 */
public class TroubleshootingExample {

  private static final QName PARAMETERS = new QName("config", "componentParameters");
  private static final QName IDENTIFIER = new QName("config", "componentIdentifier");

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

      SimpleSchedulerService schedulerService = new SimpleSchedulerService();
      StandInDeploymentService deploymentService = new StandInDeploymentService();
      deploymentService.deploy(deployOrders(server.getLocalPort(), closedPort(), keyStore));

      ContainerServiceProvider<?> provider = ServiceLoader.load(ContainerServiceProvider.class).stream()
          .map(ServiceLoader.Provider::get).filter(p -> p.getServiceInterface() == TroubleshootingService.class)
          .findFirst().orElseThrow();
      TroubleshootingService service = (TroubleshootingService) provider
          .getServiceImplementation(new SimpleServiceRepository(List.of(schedulerService)), deploymentService,
                                    new MuleArtifactResourcesRegistry());
      ((Startable) service).start();
      Thread.sleep(500); // lets the first periodic DNS health check complete
      for (TroubleshootingOperationDefinition definition : service.getAvailableOperations()) {
        System.out.println("===== " + definition.getName() + " =====");
        System.out.println(service.executeOperation(definition.getName(), Collections.emptyMap()));
      }
      System.out.println("===== connectorsState application=missing =====");
      System.out.println(service.executeOperation("connectorsState", Map.of("application", "missing")));
      ((Stoppable) service).stop();
      schedulerService.stop();
    }
  }

  private static StandInApplication deployOrders(int serverPort, int closedPort, String keyStore) throws Exception {
    StandInApplication app = new StandInApplication("orders", TroubleshootingExample.class.getClassLoader());
    app.start();
    Registry registry = app.getRegistry();

    StandInTlsStoreConfiguration store = new StandInTlsStoreConfiguration(keyStore, "changeit", "PKCS12", "orders");
    TlsContextFactory tls = new StandInTlsContextFactory("orders-tls", store, null, new String[] {"TLSv1.3"}, null);
    StaticConfig orders = new StaticConfig("orders-config", new SocketProvider("127.0.0.1", serverPort, tls), registry);
    orders.instance.getStatistics().setConnectionPoolStats(new StandInConnectionPoolStats(9, 1, 10, 5, 12, 40, 31, 2));
    orders.instance.getStatistics().addActiveComponent();
    orders.instance.getStatistics().recordUse();
    orders.instance.getStatistics().recordConnectionAttempt(null);
    StaticConfig broken = new StaticConfig("broken-config", new SocketProvider("127.0.0.1", closedPort, null), registry);
    broken.instance.getStatistics().recordConnectionAttempt(new ConnectionException("Connection refused",
                                                                                    new IOException("port closed")));
    DynamicConfig dynamic = new DynamicConfig("dynamic-config", registry);
    dynamic.get(null);
    try {
      dynamic.get(null);
    } catch (IllegalStateException expected) {
      // recorded as the last resolution failure
    }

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
    return new MetricMeasurement() {

      public String getMeterName() {
        return "org.mule.runtime.errors";
      }

      public String getInstrumentName() {
        return "error-count";
      }

      public Map<String, String> getAttributes() {
        return Map.of("mule.error.type", errorType, "mule.connector.namespace", "sockets", "mule.operation.name", "send",
                      "mule.component.location", location);
      }

      public MetricValue getValue() {
        return () -> count;
      }
    };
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

  private static final ExtensionModel SOCKETS = () -> "sockets";

  /** A connection provider that opens a plain socket; it holds the TLS context the way connectors do. */
  static final class SocketProvider implements ConnectionProvider<Socket> {

    private final String host;
    private final int port;
    private final TlsContextFactory tlsContext;

    SocketProvider(String host, int port, TlsContextFactory tlsContext) {
      this.host = host;
      this.port = port;
      this.tlsContext = tlsContext;
    }

    public Socket connect() throws ConnectionException {
      try {
        return new Socket(host, port);
      } catch (IOException e) {
        throw new ConnectionException("Could not connect to " + host + ":" + port, e);
      }
    }

    public void disconnect(Socket socket) {
      try {
        socket.close();
      } catch (IOException e) {
        // already closed
      }
    }

    public ConnectionValidationResult validate(Socket socket) {
      return socket.isConnected() ? ConnectionValidationResult.success()
          : ConnectionValidationResult.failure("not connected", null);
    }
  }

  /**
   * The host's static configuration provider: one instance, announced when it is created to the listeners of the
   * application's registry.
   */
  static final class StaticConfig implements ConfigurationProvider {

    private final String name;
    final StandInConfigurationInstance instance;

    StaticConfig(String name, ConnectionProvider<?> connectionProvider, Registry registry) {
      this.name = name;
      this.instance = new StandInConfigurationInstance(new Object(), connectionProvider);
      registry.lookupAllByType(ConfigurationProviderListener.class).forEach(l -> l.onInstanceRegistered(this, instance));
    }

    public ConfigurationInstance get(Event event) {
      return instance;
    }

    public ExtensionModel getExtensionModel() {
      return SOCKETS;
    }

    public String getName() {
      return name;
    }

    public boolean isDynamic() {
      return false;
    }
  }

  /**
   * The host's dynamic configuration provider: every other resolution fails; each success creates an instance. Each event goes
   * to the listeners of the application's registry.
   */
  static final class DynamicConfig implements ConfigurationProvider {

    private final String name;
    private final Collection<ConfigurationProviderListener> listeners;
    private final AtomicInteger resolutions = new AtomicInteger();

    DynamicConfig(String name, Registry registry) {
      this.name = name;
      this.listeners = registry.lookupAllByType(ConfigurationProviderListener.class);
    }

    public ConfigurationInstance get(Event event) {
      int resolution = resolutions.incrementAndGet();
      if (resolution % 2 == 0) {
        IllegalStateException error = new IllegalStateException("expression 'vars.host' resolved to null");
        DynamicConfigResolutionFailure failure = new DynamicConfigResolutionFailure(System.currentTimeMillis(), error);
        listeners.forEach(l -> l.onResolutionFailure(this, failure));
        throw error;
      }
      StandInConfigurationInstance instance = new StandInConfigurationInstance(new Object(), null);
      instance.getStatistics().recordUse();
      DynamicConfigCreation creation = new DynamicConfigCreation(System.currentTimeMillis(),
                                                                 "orders-flow/processors/" + resolution);
      listeners.forEach(l -> {
        l.onInstanceRegistered(this, instance);
        l.onCreation(this, instance, creation);
      });
      return instance;
    }

    public ExtensionModel getExtensionModel() {
      return SOCKETS;
    }

    public String getName() {
      return name;
    }

    public boolean isDynamic() {
      return true;
    }
  }

}
