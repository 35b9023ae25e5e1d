// Stand-in for the host's component location: the path of a component in its application ("flow/processors/0") and
// the name of the flow or global element that holds it.
package org.mule.runtime.api.component.location;

public interface ComponentLocation {

  String getLocation();

  default String getRootContainerName() {
    String location = getLocation();
    int slash = location.indexOf('/');
    return slash < 0 ? location : location.substring(0, slash);
  }
}
