// Stand-in for the host's registry of an application: objects registered by name, looked up by name or by type.
package org.mule.runtime.standin.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;

public class StandInRegistry implements Registry {

  // insertion order is kept so that lookups by type answer in registration order
  private final Map<String, Object> objects = Collections.synchronizedMap(new LinkedHashMap<>());

  public void registerObject(String name, Object object) {
    objects.put(name, object);
  }

  @Override
  public <T> Optional<T> lookupByType(Class<T> serviceType) {
    Collection<T> all = lookupAllByType(serviceType);
    return all.isEmpty() ? Optional.empty() : Optional.of(all.iterator().next());
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Optional<T> lookupByName(String name) {
    return Optional.ofNullable((T) objects.get(name));
  }

  @Override
  public <T> Collection<T> lookupAllByType(Class<T> serviceType) {
    List<T> result = new ArrayList<>();
    synchronized (objects) {
      for (Object object : objects.values()) {
        if (serviceType.isInstance(object)) {
          result.add(serviceType.cast(object));
        }
      }
    }
    return result;
  }
}
