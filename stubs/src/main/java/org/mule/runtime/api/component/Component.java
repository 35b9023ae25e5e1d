// Stand-in for the host's component: an element of an application, with its annotations (keyed by qualified name)
// and its location.
package org.mule.runtime.api.component;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface Component {

  Object getAnnotation(QName name);

  default ComponentLocation getLocation() {
    return null;
  }
}
