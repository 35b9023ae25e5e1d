/*
 * Holds proxy settings as plain values: the empty constructor leaves the strings null and the port
 * 0, the other sets all five fields, and with only getters an instance does not change afterwards.
 */
package org.mule.runtime.extension.ic.internal.runtime.connection;

/**
 * The proxy outbound connections go through (the "proxyConfig" connection parameter).
 */
public class HttpProxyConfig {

  private String host;
  private int port;
  private String username;
  private String password;
  /**
   * Kept as the single string it was given; nothing here splits or checks it.
   */
  private String nonProxyHosts;

  public HttpProxyConfig() {}

  public HttpProxyConfig(String host, int port, String username, String password, String nonProxyHosts) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
    this.nonProxyHosts = nonProxyHosts;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getNonProxyHosts() {
    return nonProxyHosts;
  }
}
