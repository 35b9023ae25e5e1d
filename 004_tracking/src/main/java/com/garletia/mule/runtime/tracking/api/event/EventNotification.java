/*
 * A synchronous server notification that carries a tracking event's name, transaction id and
 * metadata. It is tagged with a custom action code, which is registered under "custom event" when
 * the class loads.
 */
package com.garletia.mule.runtime.tracking.api.event;

import java.util.Collections;
import java.util.Map;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.notification.EnrichedNotificationInfo;
import org.mule.runtime.api.notification.EnrichedServerNotification;

@NoInstantiate
public class EventNotification extends EnrichedServerNotification {

  private static final long serialVersionUID = 1L;

  public static final int CUSTOM_EVENT_EVENT_ACTION = 110000;

  static {
    // Runs once at class initialisation, so the action code is registered before any instance is
    // built with it.
    EventNotification.registerAction("custom event", CUSTOM_EVENT_EVENT_ACTION);
  }

  private final String name;
  private final String transactionId;
  private final Map<String, String> metaDatas;

  public EventNotification(final EnrichedNotificationInfo notificationInfo, String rootElementName, final String name,
                           final String transactionId, final Map<String, String> metaDatas) {

    super(notificationInfo, CUSTOM_EVENT_EVENT_ACTION, rootElementName);
    this.name = name;
    this.transactionId = transactionId;
    this.metaDatas = metaDatas;
  }

  /**
   * The cast assumes the notification's component is the firing processor; any other component
   * makes this throw ClassCastException.
   */
  public final AbstractEventNotificationFiringMessageProcessor getProcessor() {
    return (AbstractEventNotificationFiringMessageProcessor) getComponent();
  }

  public final String getName() {
    return name;
  }

  public final String getTransactionId() {
    return transactionId;
  }

  /**
   * Returns a read-only view over the map held by reference; a null map passed to the constructor
   * makes this getter throw.
   */
  public final Map<String, String> getMetaDatas() {
    return Collections.unmodifiableMap(metaDatas);
  }

  @Override
  public boolean isSynchronous() {
    return true;
  }

  @Override
  public String getEventName() {
    return "EventNotification";
  }

}
