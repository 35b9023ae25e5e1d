// Stand-in for the host's lifecycle phase "start".
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Startable {

  void start() throws MuleException;
}
