// Stand-in for the host's notification base: details, an action code (named through registerAction) and the
// resource it concerns (the flow name).
package org.mule.runtime.api.notification;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.core.api.event.CoreEvent;

public abstract class EnrichedServerNotification implements Notification, Serializable {

  private static final long serialVersionUID = 1L;

  private static final Map<Integer, String> ACTION_NAMES = new ConcurrentHashMap<>();

  private final transient EnrichedNotificationInfo info;
  private final int action;
  private final String resourceIdentifier;

  public EnrichedServerNotification(EnrichedNotificationInfo info, int action, String resourceIdentifier) {
    this.info = info;
    this.action = action;
    this.resourceIdentifier = resourceIdentifier;
  }

  /**
   * A repeated action code silently replaces its earlier name in this stub, while the host's
   * registry throws when an action id or name is already registered.
   */
  protected static void registerAction(String name, int action) {
    ACTION_NAMES.put(action, name);
  }

  public static String getActionName(int action) {
    return ACTION_NAMES.get(action);
  }

  public int getAction() {
    return action;
  }

  public CoreEvent getEvent() {
    return info.getEvent();
  }

  public Component getComponent() {
    return info.getComponent();
  }

  public String getResourceIdentifier() {
    return resourceIdentifier;
  }

  @Override
  public boolean isSynchronous() {
    return false;
  }

  @Override
  public String getEventName() {
    return getClass().getSimpleName();
  }
}
