// Stand-in for the host's notification details: the event and the component that fired it (a failure passed in is
// not kept: no caller reads it).
package org.mule.runtime.api.notification;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.core.api.event.CoreEvent;

public final class EnrichedNotificationInfo {

  private final CoreEvent event;
  private final Component component;

  private EnrichedNotificationInfo(CoreEvent event, Throwable exception, Component component) {
    this.event = event;
    this.component = component;
  }

  public static EnrichedNotificationInfo createInfo(CoreEvent event, Throwable exception, Component component) {
    return new EnrichedNotificationInfo(event, exception, component);
  }

  public CoreEvent getEvent() {
    return event;
  }

  public Component getComponent() {
    return component;
  }
}
