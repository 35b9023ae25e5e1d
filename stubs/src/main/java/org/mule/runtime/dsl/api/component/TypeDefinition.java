// Stand-in for the host's DSL type definition: the class the host creates for an element (a map entry for key/value
// elements).
package org.mule.runtime.dsl.api.component;

public final class TypeDefinition<T> {

  private final Class<?> type;

  private TypeDefinition(Class<?> type) {
    this.type = type;
  }

  public static <T> TypeDefinition<T> fromType(Class<T> type) {
    return new TypeDefinition<>(type);
  }

  public static <K, V> TypeDefinition<MapEntry<K, V>> fromMapEntryType(Class<K> keyType, Class<V> valueType) {
    return new TypeDefinition<>(MapEntry.class);
  }

  public Class<?> getType() {
    return type;
  }
}
