// Stand-in for the host's component location: the path of a component in its application.
package org.mule.runtime.api.component.location;

public interface ComponentLocation {

  String getLocation();
}
