// Stand-in for the host's listener of MessageProcessorNotification.
package org.mule.runtime.api.notification;

public interface MessageProcessorNotificationListener<T extends MessageProcessorNotification> extends NotificationListener<MessageProcessorNotification> {
}
