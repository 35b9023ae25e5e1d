// Stand-in for the host's component location: a path whose first part names the flow or global element.
package org.mule.runtime.core.internal.component;

import org.mule.runtime.api.component.location.ComponentLocation;

public final class SimpleComponentLocation implements ComponentLocation {

  private final String location;

  public SimpleComponentLocation(String location) {
    this.location = location;
  }

  @Override
  public String getLocation() {
    return location;
  }

  @Override
  public String getRootContainerName() {
    int slash = location.indexOf('/');
    return slash < 0 ? location : location.substring(0, slash);
  }

  @Override
  public String toString() {
    return location;
  }
}
