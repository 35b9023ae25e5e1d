// Stand-in for the host's location of a component: a global element name followed by path parts ("flow/processors/0").
package org.mule.runtime.api.component.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Location {

  private final List<String> parts;

  private Location(List<String> parts) {
    this.parts = Collections.unmodifiableList(parts);
  }

  public static Builder builderFromStringRepresentation(String location) {
    if (location == null || location.isEmpty() || location.startsWith("/") || location.endsWith("/")) {
      throw new IllegalArgumentException("Invalid location: " + location);
    }
    Builder builder = new Builder();
    builder.parts.addAll(Arrays.asList(location.split("/")));
    return builder;
  }

  public String getGlobalName() {
    return parts.get(0);
  }

  public List<String> getParts() {
    return parts.subList(1, parts.size());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Location && parts.equals(((Location) o).parts);
  }

  @Override
  public int hashCode() {
    return parts.hashCode();
  }

  @Override
  public String toString() {
    return String.join("/", parts);
  }

  /**
   * Unlike the library's builder, which adds parts one by one (globalName, addPart), this stub's
   * only holds parts parsed from a string.
   */
  public static final class Builder {

    private final List<String> parts = new ArrayList<>();

    public Location build() {
      return new Location(new ArrayList<>(parts));
    }
  }
}
