package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.lang.reflect.Field;

/**
 * Reflective reads shared by the pool renderers.
 */
final class PoolFields {

  private PoolFields() {}

  static Object findFieldOfType(Object target, Class<?> type) {
    for (Class<?> klass = target.getClass(); klass != null && klass != Object.class; klass = klass.getSuperclass()) {
      for (Field field : klass.getDeclaredFields()) {
        Object value = RenderingUtils.readField(target, field.getName());
        if (type.isInstance(value)) {
          return value;
        }
      }
    }
    return null;
  }

  static Object findFieldOfClassName(Object target, String simpleName) {
    for (Class<?> klass = target.getClass(); klass != null && klass != Object.class; klass = klass.getSuperclass()) {
      for (Field field : klass.getDeclaredFields()) {
        Object value = RenderingUtils.readField(target, field.getName());
        if (value != null && value.getClass().getSimpleName().equals(simpleName)) {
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
