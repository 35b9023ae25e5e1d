// Stand-in for the host's extractor of the connections an application declares: every configured component whose
// parameters name a host yields its location, identifier, host and port.
package org.mule.runtime.config.internal.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;

public class ConnectionsDataExtractor {

  public static final QName PARAMETERS = new QName("config", "componentParameters");
  public static final QName IDENTIFIER = new QName("config", "componentIdentifier");

  private final ConfigurationComponentLocator locator;

  public ConnectionsDataExtractor(ConfigurationComponentLocator locator) {
    this.locator = locator;
  }

  public List<ConnectionData> getConnections() {
    List<ConnectionData> connections = new ArrayList<>();
    for (ComponentLocation location : locator.findAllLocations()) {
      Optional<Component> component = locator.find(Location.builderFromStringRepresentation(location.getLocation()).build());
      if (!component.isPresent() || !(component.get().getAnnotation(PARAMETERS) instanceof Map)) {
        continue;
      }
      Map<?, ?> parameters = (Map<?, ?>) component.get().getAnnotation(PARAMETERS);
      if (parameters.get("host") == null) {
        continue;
      }
      Object port = parameters.get("port");
      connections.add(new ConnectionData(location.getLocation(), String.valueOf(component.get().getAnnotation(IDENTIFIER)),
                                         String.valueOf(parameters.get("host")), port == null ? null : String.valueOf(port)));
    }
    return connections;
  }

  public static final class ConnectionData {

    private final String location;
    private final String identifier;
    private final String host;
    private final String port;

    public ConnectionData(String location, String identifier, String host, String port) {
      this.location = location;
      this.identifier = identifier;
      this.host = host;
      this.port = port;
    }

    public String location() {
      return location;
    }

    public String identifier() {
      return identifier;
    }

    public String host() {
      return host;
    }

    public String port() {
      return port;
    }
  }
}
