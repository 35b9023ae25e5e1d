// Stand-in for the host's TLS context factory: its stores and enabled protocols and cipher suites.
package org.mule.runtime.api.tls;

public interface TlsContextFactory {

  String[] getEnabledCipherSuites();

  String[] getEnabledProtocols();

  TlsContextKeyStoreConfiguration getKeyStoreConfiguration();

  TlsContextStoreConfiguration getTrustStoreConfiguration();
}
