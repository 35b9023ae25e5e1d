// Stand-in for the host's TLS store configuration (used for key stores and trust stores alike).
package org.mule.runtime.standin.tls;

import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;

public class StandInTlsStoreConfiguration implements TlsContextKeyStoreConfiguration {

  private final String path;
  private final String password;
  private final String type;
  private final String alias;

  public StandInTlsStoreConfiguration(String path, String password, String type, String alias) {
    this.path = path;
    this.password = password;
    this.type = type;
    this.alias = alias;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getAlgorithm() {
    // Always null in this stub, even where the host's store configuration would report an
    // algorithm.
    return null;
  }

  @Override
  public String getAlias() {
    return alias;
  }
}
