// Stand-in for the host's listener of ConnectorMessageNotification.
package org.mule.runtime.api.notification;

public interface ConnectorMessageNotificationListener<T extends ConnectorMessageNotification> extends NotificationListener<ConnectorMessageNotification> {
}
