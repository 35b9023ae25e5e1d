// Stand-in for the host's event: the message a flow processes and the flow variables.
package org.mule.runtime.core.api.event;

import java.util.Collections;
import java.util.Map;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.internal.event.SimpleCoreEvent;

public interface CoreEvent extends Event {

  Message getMessage();

  Map<String, Object> getVariables();

  static CoreEvent of(Message message, Map<String, Object> variables) {
    return new SimpleCoreEvent(message, variables);
  }

  static CoreEvent nullEvent() {
    return new SimpleCoreEvent(Message.of(null), Collections.emptyMap());
  }
}
