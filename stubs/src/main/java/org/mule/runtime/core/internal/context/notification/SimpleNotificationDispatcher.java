// Stand-in for the host's notification dispatcher: fires through the application's notification manager.
package org.mule.runtime.core.internal.context.notification;

import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;

public class SimpleNotificationDispatcher implements NotificationDispatcher {

  private final ServerNotificationManager notificationManager;

  public SimpleNotificationDispatcher(ServerNotificationManager notificationManager) {
    this.notificationManager = notificationManager;
  }

  @Override
  public void dispatch(Notification notification) {
    notificationManager.fireNotification(notification);
  }
}
