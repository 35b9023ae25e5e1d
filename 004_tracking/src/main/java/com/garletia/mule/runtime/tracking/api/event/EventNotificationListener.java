package com.garletia.mule.runtime.tracking.api.event;

import org.mule.runtime.api.notification.NotificationListener;

/**
 * <code>EventNotificationListener</code> is implemented by objects which need to be notified of custom event notifications.
 */

public interface EventNotificationListener<T extends EventNotification> extends NotificationListener<EventNotification> {

}
