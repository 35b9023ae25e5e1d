// Stand-in for the host's notification that a flow failed.
package org.mule.runtime.api.notification;

public class ExceptionNotification extends EnrichedServerNotification {

  private static final long serialVersionUID = 1L;

  public ExceptionNotification(EnrichedNotificationInfo info, int action, String resourceIdentifier) {
    super(info, action, resourceIdentifier);
  }
}
