// Stand-in for the host's registry of an artifact: objects looked up by type or by name.
package org.mule.runtime.api.artifact;

import java.util.Collection;
import java.util.Optional;

public interface Registry {

  <T> Optional<T> lookupByType(Class<T> serviceType);

  <T> Optional<T> lookupByName(String name);

  <T> Collection<T> lookupAllByType(Class<T> serviceType);
}
