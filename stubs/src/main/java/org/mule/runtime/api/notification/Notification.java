// Stand-in for the host's notification: an event of the runtime delivered to listeners, on the firing thread when it
// is synchronous.
package org.mule.runtime.api.notification;

public interface Notification {

  boolean isSynchronous();

  String getEventName();
}
