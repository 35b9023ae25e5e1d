// Stand-in for the host's lifecycle contract: start() is called by the owner of the object.
package org.mule.runtime.api.lifecycle;

public interface Startable {

  void start();
}
