// Stand-in for the host's TLS context factory: a key store and a trust store configuration, and the enabled protocols and
// cipher suites.
package org.mule.runtime.standin.tls;

import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.mule.runtime.api.tls.TlsContextStoreConfiguration;

public class StandInTlsContextFactory implements TlsContextFactory {

  private final String name;
  private final TlsContextKeyStoreConfiguration keyStore;
  private final TlsContextStoreConfiguration trustStore;
  private final String[] enabledProtocols;
  private final String[] enabledCipherSuites;

  public StandInTlsContextFactory(String name, TlsContextKeyStoreConfiguration keyStore,
                                  TlsContextStoreConfiguration trustStore, String[] enabledProtocols,
                                  String[] enabledCipherSuites) {
    this.name = name;
    this.keyStore = keyStore;
    this.trustStore = trustStore;
    this.enabledProtocols = enabledProtocols;
    this.enabledCipherSuites = enabledCipherSuites;
  }

  public String getName() {
    return name;
  }

  @Override
  public String[] getEnabledCipherSuites() {
    return enabledCipherSuites;
  }

  @Override
  public String[] getEnabledProtocols() {
    return enabledProtocols;
  }

  @Override
  public TlsContextKeyStoreConfiguration getKeyStoreConfiguration() {
    return keyStore;
  }

  @Override
  public TlsContextStoreConfiguration getTrustStoreConfiguration() {
    return trustStore;
  }
}
