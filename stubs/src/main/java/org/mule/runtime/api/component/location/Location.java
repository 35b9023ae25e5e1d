// Stand-in for the host's location used to look components up: parts separated by "/".
package org.mule.runtime.api.component.location;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Location {

  private final List<String> parts;

  private Location(List<String> parts) {
    this.parts = Collections.unmodifiableList(parts);
  }

  public static Builder builderFromStringRepresentation(String location) {
    return new Builder(Arrays.asList(location.split("/")));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Location && parts.equals(((Location) other).parts);
  }

  @Override
  public int hashCode() {
    return parts.hashCode();
  }

  @Override
  public String toString() {
    return String.join("/", parts);
  }

  public static final class Builder {

    private final List<String> parts;

    private Builder(List<String> parts) {
      this.parts = parts;
    }

    public Location build() {
      return new Location(parts);
    }
  }
}
