// Stand-in for the host's lifecycle phase "initialise".
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
