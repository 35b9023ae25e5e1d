// Stand-in for the host extension API: a reflection type loader: a class becomes an object type with one field per
// instance field (strings, numbers, booleans, enums as strings, other classes as nested objects).
package org.mule.runtime.extension.api.declaration.type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class ClassTypeLoader {

  private final ClassLoader classLoader;

  public ClassTypeLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public MetadataType load(Type type) {
    // Only plain classes are accepted in this stub. The library's Java type loader also loads
    // parameterized types such as List<String>.
    if (!(type instanceof Class)) {
      throw new IllegalArgumentException("Only classes can be loaded: " + type);
    }
    return builderFor((Class<?>) type, new IdentityHashMap<>()).build();
  }

  private TypeBuilder<? extends MetadataType> builderFor(Class<?> type, Map<Class<?>, TypeBuilder<?>> seen) {
    BaseTypeBuilder base = BaseTypeBuilder.create(MetadataFormat.JAVA);
    if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
      return base.stringType();
    }
    if (type == boolean.class || type == Boolean.class) {
      return base.booleanType();
    }
    if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
      return base.numberType();
    }
    // In this stub, arrays and collections become arrays of any type. The library's Java type
    // loader keeps the element type, so String[] there is an array of strings.
    if (type.isArray() || Collection.class.isAssignableFrom(type)) {
      return base.arrayType().of(base.anyType());
    }
    if (type == Object.class || Map.class.isAssignableFrom(type)) {
      return base.anyType();
    }
    if (seen.containsKey(type)) {
      return seen.get(type);
    }
    ObjectTypeBuilder object = base.objectType().label(type.getSimpleName());
    seen.put(type, object);
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
          object.addField().key(field.getName()).value(builderFor(field.getType(), seen));
        }
      }
    }
    return object;
  }
}
