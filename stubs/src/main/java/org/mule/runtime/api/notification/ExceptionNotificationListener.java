// Stand-in for the host's listener of ExceptionNotification.
package org.mule.runtime.api.notification;

public interface ExceptionNotificationListener<T extends ExceptionNotification> extends NotificationListener<ExceptionNotification> {
}
