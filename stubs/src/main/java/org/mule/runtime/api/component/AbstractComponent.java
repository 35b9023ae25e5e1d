// Stand-in for the host's component base class: the host sets the annotations and the location.
package org.mule.runtime.api.component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.location.ComponentLocation;

public abstract class AbstractComponent implements Component {

  private Map<QName, Object> annotations = Collections.emptyMap();
  private ComponentLocation location;

  @Override
  public Object getAnnotation(QName name) {
    return annotations.get(name);
  }

  public void setAnnotations(Map<QName, Object> annotations) {
    this.annotations = new HashMap<>(annotations);
  }

  @Override
  public ComponentLocation getLocation() {
    return location;
  }

  public void setLocation(ComponentLocation location) {
    this.location = location;
  }
}
