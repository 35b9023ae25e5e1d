// Stand-in for the host extension API: builds a value (id and display name); values are equal by id.
package org.mule.runtime.extension.api.values;

import java.util.Objects;

import org.mule.runtime.api.value.Value;

/**
 * This stub builds only an id and a display name; the host's builder can also attach child values.
 */
public class ValueBuilder {

  private final String id;
  private String displayName;

  private ValueBuilder(String id) {
    this.id = Objects.requireNonNull(id, "A value needs an id");
    this.displayName = id;
  }

  public static ValueBuilder newValue(String id) {
    return new ValueBuilder(id);
  }

  public ValueBuilder withDisplayName(String displayName) {
    if (displayName != null) {
      this.displayName = displayName;
    }
    return this;
  }

  public Value build() {
    final String valueId = id;
    final String name = displayName;
    return new Value() {

      @Override
      public String getId() {
        return valueId;
      }

      @Override
      public String getDisplayName() {
        return name;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof Value && ((Value) o).getId().equals(valueId);
      }

      @Override
      public int hashCode() {
        return valueId.hashCode();
      }

      @Override
      public String toString() {
        return valueId + " (" + name + ")";
      }
    };
  }
}
