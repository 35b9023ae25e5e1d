// Stand-in for the host's locator of the components of an application.
package org.mule.runtime.api.component.location;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.component.Component;

public interface ConfigurationComponentLocator {

  Optional<Component> find(Location location);

  List<ComponentLocation> findAllLocations();
}
