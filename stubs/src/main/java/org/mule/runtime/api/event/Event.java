// Stand-in for the host's event contract.
package org.mule.runtime.api.event;

public interface Event {
}
