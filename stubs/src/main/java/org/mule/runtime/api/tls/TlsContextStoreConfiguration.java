// Stand-in for the host's TLS store configuration (path, type, password, algorithm).
package org.mule.runtime.api.tls;

public interface TlsContextStoreConfiguration {

  String getPath();

  String getPassword();

  String getType();

  String getAlgorithm();
}
