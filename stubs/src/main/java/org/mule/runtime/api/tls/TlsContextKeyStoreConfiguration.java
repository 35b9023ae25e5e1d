// Stand-in for the host's TLS key store configuration: a store plus the alias of the key to use.
package org.mule.runtime.api.tls;

public interface TlsContextKeyStoreConfiguration extends TlsContextStoreConfiguration {

  String getAlias();
}
