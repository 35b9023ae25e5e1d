package org.mule.runtime.module.observability.configuration.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.tls.RefreshableTlsContext;

/**
 * Builds the TLS material of observability exporters from PEM bytes or from key and trust stores. The refreshable
 * contexts keep one {@link SSLContext} whose key and trust managers are replaced in place on refresh, so an exporter that
 * holds the context uses the new material for its next connections.
 */
public final class ObservabilityTlsHelper {

  private static final String[] PRIVATE_KEY_ALGORITHMS = {"RSA", "EC", "Ed25519", "DSA"};

  private ObservabilityTlsHelper() {}

  public record KeyStoreSettings(String location, String password, String type, String alias, String keyPassword) {
  }

  public record TrustStoreSettings(String location, String password, String type) {
  }

  public record TlsMaterial(SSLContext sslContext, X509TrustManager trustManager) {
  }

  public static TlsMaterial buildKeystoreTlsMaterial(KeyStoreSettings keyStore, TrustStoreSettings trustStore) {
    try {
      X509ExtendedKeyManager keyManager = keyStoreKeyManager(keyStore);
      X509ExtendedTrustManager trustManager = trustStoreTrustManager(trustStore);
      return new TlsMaterial(sslContext(keyManager, trustManager), trustManager);
    } catch (IOException | GeneralSecurityException e) {
      throw tlsError(e);
    }
  }

  public static RefreshableTlsContext buildRefreshablePemTlsContext(byte[] caCertificates, byte[] certificate,
                                                                    byte[] privateKey)
      throws IOException {
    try {
      return new SwappableTlsContext(pemKeyManager(certificate, privateKey), pemTrustManager(caCertificates));
    } catch (GeneralSecurityException e) {
      throw new IOException("Could not load the TLS certificates", e);
    }
  }

  public static void refreshRefreshablePemTlsContext(RefreshableTlsContext context, byte[] caCertificates,
                                                     byte[] certificate, byte[] privateKey)
      throws IOException {
    try {
      ((SwappableTlsContext) context).swap(pemKeyManager(certificate, privateKey), pemTrustManager(caCertificates));
    } catch (GeneralSecurityException e) {
      throw new IOException("Could not reload the TLS certificates", e);
    }
  }

  public static RefreshableTlsContext buildRefreshableKeystoreTlsMaterial(KeyStoreSettings keyStore,
                                                                          TrustStoreSettings trustStore) {
    try {
      return new SwappableTlsContext(keyStoreKeyManager(keyStore), trustStoreTrustManager(trustStore));
    } catch (IOException | GeneralSecurityException e) {
      throw tlsError(e);
    }
  }

  public static void refreshRefreshableKeystoreTlsMaterial(RefreshableTlsContext context, KeyStoreSettings keyStore,
                                                           TrustStoreSettings trustStore) {
    try {
      ((SwappableTlsContext) context).swap(keyStoreKeyManager(keyStore), trustStoreTrustManager(trustStore));
    } catch (IOException | GeneralSecurityException e) {
      throw tlsError(e);
    }
  }

  private static MuleRuntimeException tlsError(Exception e) {
    return new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not load the TLS key or trust store: %s",
                                                                           e.getMessage()),
                                    e);
  }

  private static SSLContext sslContext(KeyManager keyManager, TrustManager trustManager) throws GeneralSecurityException {
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManager != null ? new KeyManager[] {keyManager} : null, new TrustManager[] {trustManager}, null);
    return sslContext;
  }

  // PEM material: a client certificate chain with its PKCS#8 key, and CA certificates to trust (the JVM's when absent).

  private static X509ExtendedKeyManager pemKeyManager(byte[] certificate, byte[] privateKey)
      throws IOException, GeneralSecurityException {
    if (certificate == null || privateKey == null) {
      return null;
    }
    Certificate[] chain = readCertificates(certificate).toArray(new Certificate[0]);
    KeyStore keyStore = emptyKeyStore();
    char[] password = new char[0];
    keyStore.setKeyEntry("client", readPrivateKey(privateKey), password, chain);
    return keyManager(keyStore, password);
  }

  private static X509ExtendedTrustManager pemTrustManager(byte[] caCertificates) throws IOException, GeneralSecurityException {
    if (caCertificates == null) {
      return trustManager(null);
    }
    KeyStore keyStore = emptyKeyStore();
    int i = 0;
    for (Certificate certificate : readCertificates(caCertificates)) {
      keyStore.setCertificateEntry("ca-" + i++, certificate);
    }
    return trustManager(keyStore);
  }

  private static Collection<? extends Certificate> readCertificates(byte[] pem) throws CertificateException {
    Collection<? extends Certificate> certificates =
        CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem));
    if (certificates.isEmpty()) {
      throw new CertificateException("No certificate found");
    }
    return certificates;
  }

  private static PrivateKey readPrivateKey(byte[] pem) throws GeneralSecurityException {
    String text = new String(pem, StandardCharsets.US_ASCII);
    int begin = text.indexOf("-----BEGIN PRIVATE KEY-----");
    int end = text.indexOf("-----END PRIVATE KEY-----");
    if (begin < 0 || end < begin) {
      throw new GeneralSecurityException("The private key must be a PEM encoded PKCS#8 key (BEGIN PRIVATE KEY)");
    }
    String base64 = text.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end).replaceAll("\\s", "");
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64));
    GeneralSecurityException last = null;
    for (String algorithm : PRIVATE_KEY_ALGORITHMS) {
      try {
        return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
      } catch (GeneralSecurityException e) {
        last = e;
      }
    }
    throw last;
  }

  // Key and trust stores: a missing key store means no client identity, a missing trust store the JVM's trust.

  private static X509ExtendedKeyManager keyStoreKeyManager(KeyStoreSettings settings)
      throws IOException, GeneralSecurityException {
    if (settings == null || settings.location() == null) {
      return null;
    }
    KeyStore keyStore = loadKeyStore(settings.location(), settings.password(), settings.type());
    char[] keyPassword = toChars(settings.keyPassword() != null ? settings.keyPassword() : settings.password());
    if (settings.alias() != null) {
      if (!keyStore.isKeyEntry(settings.alias())) {
        throw new GeneralSecurityException("The key store has no key with alias '" + settings.alias() + "'");
      }
      KeyStore single = emptyKeyStore();
      single.setKeyEntry(settings.alias(), keyStore.getKey(settings.alias(), keyPassword), keyPassword,
                         keyStore.getCertificateChain(settings.alias()));
      keyStore = single;
    }
    return keyManager(keyStore, keyPassword);
  }

  private static X509ExtendedTrustManager trustStoreTrustManager(TrustStoreSettings settings)
      throws IOException, GeneralSecurityException {
    if (settings == null || settings.location() == null) {
      return trustManager(null);
    }
    return trustManager(loadKeyStore(settings.location(), settings.password(), settings.type()));
  }

  private static KeyStore loadKeyStore(String location, String password, String type)
      throws IOException, GeneralSecurityException {
    KeyStore keyStore = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
    try (InputStream inputStream = Files.newInputStream(Path.of(location))) {
      keyStore.load(inputStream, toChars(password));
    }
    return keyStore;
  }

  private static KeyStore emptyKeyStore() throws IOException, GeneralSecurityException {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    keyStore.load(null, null);
    return keyStore;
  }

  private static char[] toChars(String password) {
    return password != null ? password.toCharArray() : new char[0];
  }

  private static X509ExtendedKeyManager keyManager(KeyStore keyStore, char[] password) throws GeneralSecurityException {
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keyStore, password);
    for (KeyManager keyManager : factory.getKeyManagers()) {
      if (keyManager instanceof X509ExtendedKeyManager) {
        return (X509ExtendedKeyManager) keyManager;
      }
    }
    throw new GeneralSecurityException("No X.509 key manager available");
  }

  private static X509ExtendedTrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(keyStore);
    for (TrustManager trustManager : factory.getTrustManagers()) {
      if (trustManager instanceof X509ExtendedTrustManager) {
        return (X509ExtendedTrustManager) trustManager;
      }
    }
    throw new GeneralSecurityException("No X.509 trust manager available");
  }

  /**
   * One SSL context over managers that forward to the current material; {@link #swap} replaces that material.
   */
  private static final class SwappableTlsContext implements RefreshableTlsContext {

    private volatile X509ExtendedKeyManager keyManager;
    private volatile X509ExtendedTrustManager trustManager;
    private final SSLContext sslContext;
    private final X509ExtendedTrustManager forwardingTrustManager = new ForwardingTrustManager();

    SwappableTlsContext(X509ExtendedKeyManager keyManager, X509ExtendedTrustManager trustManager)
        throws GeneralSecurityException {
      this.keyManager = keyManager;
      this.trustManager = trustManager;
      this.sslContext = sslContext(new ForwardingKeyManager(), forwardingTrustManager);
    }

    void swap(X509ExtendedKeyManager keyManager, X509ExtendedTrustManager trustManager) {
      this.keyManager = keyManager;
      this.trustManager = trustManager;
    }

    @Override
    public SSLContext getSslContext() {
      return sslContext;
    }

    @Override
    public X509TrustManager getTrustManager() {
      return forwardingTrustManager;
    }

    private final class ForwardingKeyManager extends X509ExtendedKeyManager {

      @Override
      public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager != null ? keyManager.getClientAliases(keyType, issuers) : null;
      }

      @Override
      public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return keyManager != null ? keyManager.chooseClientAlias(keyType, issuers, socket) : null;
      }

      @Override
      public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return keyManager != null ? keyManager.chooseEngineClientAlias(keyType, issuers, engine) : null;
      }

      @Override
      public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager != null ? keyManager.getServerAliases(keyType, issuers) : null;
      }

      @Override
      public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keyManager != null ? keyManager.chooseServerAlias(keyType, issuers, socket) : null;
      }

      @Override
      public X509Certificate[] getCertificateChain(String alias) {
        return keyManager != null ? keyManager.getCertificateChain(alias) : null;
      }

      @Override
      public PrivateKey getPrivateKey(String alias) {
        return keyManager != null ? keyManager.getPrivateKey(alias) : null;
      }
    }

    private final class ForwardingTrustManager extends X509ExtendedTrustManager {

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType, socket);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType, socket);
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType, engine);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType, engine);
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
      }
    }
  }
}
