package org.mule.runtime.module.observability.internal.configuration.file;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.module.launcher.MuleContainer;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator;
import org.mule.runtime.module.observability.configuration.tls.ObservabilityTlsHelper;
import org.mule.runtime.module.observability.configuration.tls.PrefixedTlsConfigurationMapper;
import org.mule.runtime.module.observability.internal.configuration.tls.FileBasedCertificateRotationManager;
import org.mule.runtime.module.observability.internal.configuration.tls.RotatingObservabilitySignalExporterConfigurator;

class ExporterTlsAndRotationTestCase {

  private static final PrefixedTlsConfigurationMapper KEYS = new PrefixedTlsConfigurationMapper("x");
  private static final char[] PASSWORD = "changeit".toCharArray();

  @TempDir
  Path dir;

  @AfterEach
  void clear() {
    System.clearProperty(FileBasedCertificateRotationManager.MULE_OBSERVABILITY_CERTIFICATE_FILE_WATCHER_ENABLED_PROPERTY);
    System.clearProperty(ObservabilityConfigurationFileWatcher.MULE_OBSERVABILITY_CONFIGURATION_WATCHER_DEFAULT_DELAY_PROPERTY);
    ObservabilityConfigurationFileWatcher.setSharedForTesting(null);
  }

  /** A configuration over a map. */
  private static AbstractObservabilitySignalConfiguration configuration(Map<String, String> values) {
    return new AbstractObservabilitySignalConfiguration() {

      @Override
      public String getStringValue(String key) {
        return values.get(key);
      }
    };
  }

  /** A self-signed server identity made with the JDK's keytool. */
  private Path serverKeyStore(String name) throws Exception {
    Path keyStore = dir.resolve(name + ".p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                                         "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname",
                                         "CN=" + name, "-validity", "2", "-storetype", "PKCS12", "-keystore",
                                         keyStore.toString(), "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    return keyStore;
  }

  private static KeyStore load(Path keyStore) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      store.load(in, PASSWORD);
    }
    return store;
  }

  private static byte[] certificatePem(Path keyStore) throws Exception {
    Certificate certificate = load(keyStore).getCertificate("server");
    return ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
        + "\n-----END CERTIFICATE-----\n").getBytes(US_ASCII);
  }

  private static byte[] keyPem(Path keyStore) throws Exception {
    return ("-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(load(keyStore).getKey("server", PASSWORD).getEncoded())
        + "\n-----END PRIVATE KEY-----\n").getBytes(US_ASCII);
  }

  /** Whether a client with the given context trusts a loopback server that presents the identity in the key store. */
  private static boolean handshake(SSLContext client, Path serverKeyStore) throws Exception {
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(load(serverKeyStore), PASSWORD);
    SSLContext server = SSLContext.getInstance("TLS");
    server.init(keyManagers.getKeyManagers(), null, null);
    try (SSLServerSocket serverSocket =
        (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread accepting = new Thread(() -> {
        try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
          socket.startHandshake();
          OutputStream out = socket.getOutputStream();
          out.write(1);
          out.flush();
        } catch (IOException ignored) {
          // the client refused the server
        }
      });
      accepting.start();
      try (SSLSocket socket =
          (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort())) {
        socket.startHandshake();
        return socket.getInputStream().read() == 1;
      } catch (IOException e) {
        return false;
      } finally {
        accepting.join(5000);
      }
    }
  }

  @Test
  void tlsMaterialFromPathsBase64AndKeyStores() throws Exception {
    Path serverA = serverKeyStore("a");
    Path serverB = serverKeyStore("b");
    Path ca = Files.write(dir.resolve("ca.pem"), certificatePem(serverA));
    Path cert = Files.write(dir.resolve("cert.pem"), certificatePem(serverB));
    Path key = Files.write(dir.resolve("key.pem"), keyPem(serverB));
    List<SSLContext> contexts = new ArrayList<>();
    ObservabilitySignalExporterConfigurator.TlsCertificatesConfigurer pem = (caBytes, certBytes, keyBytes) -> {
      try {
        contexts.add(ObservabilityTlsHelper.buildRefreshablePemTlsContext(caBytes, certBytes, keyBytes).getSslContext());
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    };

    Map<String, String> paths = Map.of(KEYS.getTlsStrategyConfigPropertyName(), "CERTIFICATES_PATH",
                                       KEYS.getCaFilePathConfigPropertyName(), ca.toString(),
                                       KEYS.getCertFileConfigPropertyName(), cert.toString(),
                                       KEYS.getCertKeyFilePathConfigPropertyName(), key.toString());
    ObservabilitySignalExporterConfigurator.forConfiguration(configuration(paths)).configureTlsCertificates(KEYS, pem);

    Base64.Encoder base64 = Base64.getEncoder();
    Map<String, String> inline = Map.of(KEYS.getTlsStrategyConfigPropertyName(), "CERTIFICATES_BASE64",
                                        KEYS.getCaBase64ConfigPropertyName(), base64.encodeToString(certificatePem(serverA)),
                                        KEYS.getCertBase64ConfigPropertyName(), base64.encodeToString(certificatePem(serverB)),
                                        KEYS.getCertKeyBase64ConfigPropertyName(), base64.encodeToString(keyPem(serverB)));
    ObservabilitySignalExporterConfigurator.forConfiguration(configuration(inline)).configureTlsCertificates(KEYS, pem);

    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("a", load(serverA).getCertificate("server"));
    Path trustStore = dir.resolve("trust.p12");
    try (OutputStream out = Files.newOutputStream(trustStore)) {
      trust.store(out, PASSWORD);
    }
    Map<String, String> stores = Map.of(KEYS.getTlsStrategyConfigPropertyName(), "CERTIFICATES_KEYSTORE",
                                        KEYS.getKeyStoreLocationConfigPropertyName(), serverB.toString(),
                                        KEYS.getKeyStorePasswordConfigPropertyName(), "changeit",
                                        KEYS.getKeyStoreAliasConfigPropertyName(), "server",
                                        KEYS.getTrustStoreLocationConfigPropertyName(), trustStore.toString(),
                                        KEYS.getTrustStorePasswordConfigPropertyName(), "changeit");
    ObservabilitySignalExporterConfigurator.forConfiguration(configuration(stores))
        .configureTlsCertificates(KEYS, pem, (sslContext, trustManager) -> contexts.add(sslContext));

    assertEquals(3, contexts.size());
    for (SSLContext context : contexts) {
      assertTrue(handshake(context, serverA));
      assertFalse(handshake(context, serverB));
    }
  }

  @Test
  void rotatedCertificateIsPickedUpByTheStartedWatcher() throws Exception {
    System.setProperty(FileBasedCertificateRotationManager.MULE_OBSERVABILITY_CERTIFICATE_FILE_WATCHER_ENABLED_PROPERTY, "true");
    System.setProperty(ObservabilityConfigurationFileWatcher.MULE_OBSERVABILITY_CONFIGURATION_WATCHER_DEFAULT_DELAY_PROPERTY,
                       "50");
    ObservabilityConfigurationFileWatcher watcher = new ObservabilityConfigurationFileWatcher();
    ObservabilityConfigurationFileWatcher.setSharedForTesting(watcher);
    Path serverA = serverKeyStore("a");
    Path serverB = serverKeyStore("b");
    Path ca = Files.write(dir.resolve("ca.pem"), certificatePem(serverA));

    // the container's start hands the watcher a scheduler and starts it
    MuleContainer container = new MuleContainer(new String[0]);
    container.start();
    try {
      List<SSLContext> contexts = new ArrayList<>();
      Map<String, String> paths = new HashMap<>(Map.of(KEYS.getTlsStrategyConfigPropertyName(), "CERTIFICATES_PATH",
                                                       KEYS.getCaFilePathConfigPropertyName(), ca.toString()));
      RotatingObservabilitySignalExporterConfigurator
          .forConfiguration(configuration(paths), new FileBasedCertificateRotationManager(ObservabilityConfigurationFileWatcher.shared()))
          .configureTlsCertificates(KEYS, (c, cert, key) -> {
          }, (sslContext, trustManager) -> contexts.add(sslContext));
      assertTrue(watcher.isPollingForTesting());
      SSLContext context = contexts.get(0);
      assertTrue(handshake(context, serverA));
      assertFalse(handshake(context, serverB));

      Files.write(ca, certificatePem(serverB));
      File caFile = ca.toFile();
      assertTrue(caFile.setLastModified(caFile.lastModified() + 5000));
      long deadline = System.currentTimeMillis() + 10_000;
      while (!handshake(context, serverB) && System.currentTimeMillis() < deadline) {
        Thread.sleep(100);
      }
      assertTrue(handshake(context, serverB));
      assertFalse(handshake(context, serverA));
    } finally {
      container.stop();
    }
    assertFalse(watcher.isPollingForTesting());
  }
}
