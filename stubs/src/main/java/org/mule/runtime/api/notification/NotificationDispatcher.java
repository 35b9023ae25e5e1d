// Stand-in for the host's notification dispatcher: hands a notification to the listeners registered for its type.
package org.mule.runtime.api.notification;

public interface NotificationDispatcher {

  void dispatch(Notification notification);
}
