// Stand-in for the host's component locator: finds the components of a registry by their location.
package org.mule.runtime.core.internal.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;

public class SimpleConfigurationComponentLocator implements ConfigurationComponentLocator {

  private final Registry registry;

  public SimpleConfigurationComponentLocator(Registry registry) {
    this.registry = registry;
  }

  @Override
  public Optional<Component> find(Location location) {
    return registry.lookupAllByType(Component.class).stream()
        .filter(c -> c.getLocation() != null && c.getLocation().getLocation().equals(location.toString()))
        .findFirst();
  }

  @Override
  public List<ComponentLocation> findAllLocations() {
    List<ComponentLocation> locations = new ArrayList<>();
    for (Component component : registry.lookupAllByType(Component.class)) {
      if (component.getLocation() != null) {
        locations.add(component.getLocation());
      }
    }
    return locations;
  }
}
