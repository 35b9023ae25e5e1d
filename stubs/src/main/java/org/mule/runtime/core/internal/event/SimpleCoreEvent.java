// Stand-in for the host's event implementation: a message and an unmodifiable copy of the variables.
package org.mule.runtime.core.internal.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;

public final class SimpleCoreEvent implements CoreEvent {

  private final Message message;
  private final Map<String, Object> variables;

  public SimpleCoreEvent(Message message, Map<String, Object> variables) {
    this.message = message;
    this.variables = Collections.unmodifiableMap(new LinkedHashMap<>(variables));
  }

  @Override
  public Message getMessage() {
    return message;
  }

  @Override
  public Map<String, Object> getVariables() {
    return variables;
  }

  @Override
  public String toString() {
    return "CoreEvent{" + message + ", variables=" + variables + "}";
  }
}
