/*
 * Decides whether default tracking events are enabled for a notification by reading an
 * "enable-default-events" annotation in the tracking namespace. It checks the notification's own
 * component first, then the component the locator finds at the notification's resource identifier.
 */
package com.garletia.mule.runtime.tracking.api.event;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.notification.EnrichedServerNotification;

public class ServerNotifications {

  public static final String TRACKING_NAMESPACE_URI = "http://www.mulesoft.org/schema/mule/ee/tracking";
  private static final QName ENABLE_EVENT_ATTRIBUTE = new QName(TRACKING_NAMESPACE_URI, "enable-default-events");

  private ServerNotifications() {}

  /**
   * Order matters: no event gives false, and a component annotation, when present, wins even when
   * it is false. Only when it is absent does the locator lookup decide, and only a true annotation
   * there gives true.
   */
  public static boolean isEventEnabled(final EnrichedServerNotification notification, ConfigurationComponentLocator locator) {
    if (notification.getEvent() == null) {
      return false;
    }

    Component component = notification.getComponent();
    if (component != null) {
      Boolean annotation = isEventEnabled(component);
      if (annotation != null) {
        return annotation;
      }
    }

    return locator.find(Location.builderFromStringRepresentation(notification.getResourceIdentifier()).build())
        .filter(flow -> {
          Boolean annotation = isEventEnabled(flow);
          if (annotation != null && annotation) {
            return true;
          } else {
            return false;
          }
        })
        .isPresent();
  }

  public static Boolean isEventEnabled(final Component component) {
    Object annotation = component.getAnnotation(ENABLE_EVENT_ATTRIBUTE);
    // Boolean.valueOf accepts "true" in any case, so "TRUE" gives true while "yes" gives false;
    // null means the annotation is not set at all.
    return annotation == null ? null : Boolean.valueOf(annotation.toString());
  }
}
