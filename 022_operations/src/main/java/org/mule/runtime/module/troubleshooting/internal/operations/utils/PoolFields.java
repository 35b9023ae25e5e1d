package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.lang.reflect.Field;
import java.util.function.Predicate;

/**
 * Reflective reads shared by the pool renderers.
 */
final class PoolFields {

  private PoolFields() {}

  /** @return the value of the first field of {@code target} (its class, then its superclasses) that matches, or null. */
  static Object findField(Object target, Predicate<Object> matches) {
    for (Class<?> klass = target.getClass(); klass != null && klass != Object.class; klass = klass.getSuperclass()) {
      for (Field field : klass.getDeclaredFields()) {
        Object value = RenderingUtils.readField(target, field.getName());
        if (value != null && matches.test(value)) {
          return value;
        }
      }
    }
    return null;
  }

  static Object call(Object target, String getter) {
    try {
      return target.getClass().getMethod(getter).invoke(target);
    } catch (Exception | LinkageError e) {
      return null;
    }
  }

  static String orNa(Object value) {
    return value != null ? value.toString() : RenderingUtils.NOT_AVAILABLE;
  }
}
