// Stand-in for the host's lifecycle contract: stop() is called by the owner of the object.
package org.mule.runtime.api.lifecycle;

public interface Stoppable {

  void stop();
}
