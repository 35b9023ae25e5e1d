// Stand-in for the interpreter API: the clients the host hands the interpreter, by client type name.
package com.garletia.connectivity.mule.api;

import java.util.Map;
import java.util.Optional;

public class ServiceConfiguration {

  private final Map<String, Object> clients;

  public ServiceConfiguration(Map<String, Object> clients) {
    this.clients = clients;
  }

  public Optional<Object> getClient(CLIENT_TYPE type) {
    return Optional.ofNullable(clients.get(type.name()));
  }

  public enum CLIENT_TYPE {
    HTTPCLIENT
  }
}
