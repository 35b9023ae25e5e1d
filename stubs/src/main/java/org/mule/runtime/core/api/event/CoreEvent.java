// Stand-in for the host's core event; nullEvent() is the event used where none is being processed.
package org.mule.runtime.core.api.event;

import org.mule.runtime.api.event.Event;

public interface CoreEvent extends Event {

  CoreEvent NULL_EVENT = new CoreEvent() {};

  static CoreEvent nullEvent() {
    return NULL_EVENT;
  }
}
