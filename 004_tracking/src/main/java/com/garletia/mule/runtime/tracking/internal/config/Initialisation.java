/*
 * On initialise, puts the runtime's notification manager into dynamic mode. It then makes sure
 * four listener interfaces are mapped to their notification types: connector message, message
 * processor, exception and tracking event. A mapping is added only for a listener interface that
 * has none yet, so mappings already present are left untouched.
 */
package com.garletia.mule.runtime.tracking.internal.config;

import com.garletia.mule.runtime.tracking.api.event.EventNotification;
import com.garletia.mule.runtime.tracking.api.event.EventNotificationListener;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.ConnectorMessageNotificationListener;
import org.mule.runtime.api.notification.ExceptionNotification;
import org.mule.runtime.api.notification.ExceptionNotificationListener;
import org.mule.runtime.api.notification.MessageProcessorNotification;
import org.mule.runtime.api.notification.MessageProcessorNotificationListener;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;

public class Initialisation implements Initialisable {

  /**
   * Injected by the container; it must be set before initialise runs, which reads the notification
   * manager from it.
   */
  @Inject
  protected MuleContext muleContext;

  protected final void registerNotificationType(final ServerNotificationManager notificationManager,
                                                final Class<? extends NotificationListener> listenerType,
                                                final Class<? extends Notification> notificationType) {

    Map<Class<? extends NotificationListener>, Set<Class<? extends Notification>>> mapping =
        notificationManager.getInterfaceToTypes();

    // The check looks only at the listener interface: if it is already mapped to any types, the
    // given type is not added to that set.
    if (!mapping.containsKey(listenerType)) {
      notificationManager.addInterfaceToType(listenerType, notificationType);
    }
  }

  @Override
  public void initialise() throws InitialisationException {

    ServerNotificationManager notificationManager = muleContext.getNotificationManager();

    // Turned on only if it is off, so an already dynamic manager is not touched.
    if (!notificationManager.isNotificationDynamic()) {
      notificationManager.setNotificationDynamic(true);
    }

    registerNotificationType(notificationManager,
                             ConnectorMessageNotificationListener.class,
                             ConnectorMessageNotification.class);
    registerNotificationType(notificationManager,
                             MessageProcessorNotificationListener.class,
                             MessageProcessorNotification.class);
    registerNotificationType(notificationManager,
                             ExceptionNotificationListener.class,
                             ExceptionNotification.class);
    // This pairing ties the tracking listener interface to EventNotification, the type the firing
    // processors dispatch.
    registerNotificationType(notificationManager,
                             EventNotificationListener.class,
                             EventNotification.class);
  }

}
