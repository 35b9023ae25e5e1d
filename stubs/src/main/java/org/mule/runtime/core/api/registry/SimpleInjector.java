// Stand-in for the host's registry injection: objects registered here are set into the fields of other
// objects that carry @Inject (javax or jakarta), matched by field type.
package org.mule.runtime.core.api.registry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SimpleInjector {

  private final List<Object> registered = new ArrayList<>();

  public SimpleInjector register(Object object) {
    registered.add(object);
    return this;
  }

  public <T> T inject(T object) {
    for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.isAnnotationPresent(javax.inject.Inject.class) || field.isAnnotationPresent(jakarta.inject.Inject.class)) {
          Object value = registered.stream().filter(field.getType()::isInstance).findFirst()
              .orElseThrow(() -> new IllegalStateException("Nothing registered to inject into " + field));
          try {
            field.setAccessible(true);
            field.set(object, value);
          } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot inject " + field, e);
          }
        }
      }
    }
    return object;
  }
}
