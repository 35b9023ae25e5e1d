// Stand-in for the host's component contract: a configured element of an application with its annotations.
package org.mule.runtime.api.component;

import javax.xml.namespace.QName;

public interface Component {

  Object getAnnotation(QName name);
}
