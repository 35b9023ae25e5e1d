// Stand-in for the host's lifecycle contract: dispose() is called by the owner of the object.
package org.mule.runtime.api.lifecycle;

public interface Disposable {

  void dispose();
}
