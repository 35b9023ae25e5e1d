// Stand-in for the host's application registry and injector: the application registry stand-in (named objects, looked
// up by name or type) whose inject sets the @Inject fields of an object (its class and superclasses) to the registered
// object of the field's type (javax or jakarta @Inject).
package org.mule.runtime.core.internal.registry;

import java.lang.reflect.Field;

import org.mule.runtime.standin.deployment.StandInRegistry;

public class SimpleRegistry extends StandInRegistry {

  public <T> T inject(T object) {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        if (field.isAnnotationPresent(jakarta.inject.Inject.class) || field.isAnnotationPresent(javax.inject.Inject.class)) {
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
