// Stand-in for the host's locator of an application's configured components: components added by location, each with
// its annotations (e.g. its component parameters).
package org.mule.runtime.standin.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;

public class StandInComponentLocator implements ConfigurationComponentLocator {

  private final Map<Location, Component> components = new LinkedHashMap<>();

  public void addComponent(String location, Map<QName, Object> annotations) {
    Map<QName, Object> copy = new LinkedHashMap<>(annotations);
    components.put(Location.builderFromStringRepresentation(location).build(), copy::get);
  }

  /**
   * Components can be found here only by location; the host's locator can also find them by
   * component identifier.
   */
  @Override
  public Optional<Component> find(Location location) {
    return Optional.ofNullable(components.get(location));
  }

  @Override
  public List<ComponentLocation> findAllLocations() {
    List<ComponentLocation> locations = new ArrayList<>();
    for (Location location : components.keySet()) {
      String path = location.toString();
      locations.add(() -> path);
    }
    return locations;
  }
}
