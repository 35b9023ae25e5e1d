// Stand-in for the host's application registry and injector: named objects, looked up by name or type; inject sets
// the @Inject fields of an object (its class and superclasses) to the one registered object of the field's type.
package org.mule.runtime.core.internal.registry;

import jakarta.inject.Inject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;

public class SimpleRegistry implements Registry {

  private final Map<String, Object> objects = new LinkedHashMap<>();

  public synchronized void registerObject(String name, Object object) {
    objects.put(name, object);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> Optional<T> lookupByName(String name) {
    return Optional.ofNullable((T) objects.get(name));
  }

  @Override
  public synchronized <T> Optional<T> lookupByType(Class<T> type) {
    Collection<T> found = lookupAllByType(type);
    if (found.size() > 1) {
      throw new IllegalStateException(found.size() + " objects of type " + type.getName() + " are registered");
    }
    return found.stream().findFirst();
  }

  @Override
  public synchronized <T> Collection<T> lookupAllByType(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Object object : objects.values()) {
      if (type.isInstance(object)) {
        found.add(type.cast(object));
      }
    }
    return found;
  }

  public <T> T inject(T object) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        if (field.isAnnotationPresent(Inject.class)) {
          Object value = lookupByType(field.getType())
              .orElseThrow(() -> new IllegalStateException("Nothing registered to inject into " + field));
          try {
            field.setAccessible(true);
            field.set(object, value);
          } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot inject into " + field, e);
          }
        }
      }
    }
    return object;
  }
}
