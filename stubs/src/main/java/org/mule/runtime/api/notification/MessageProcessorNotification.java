// Stand-in for the host's notification that a processor of a flow ran.
package org.mule.runtime.api.notification;

public class MessageProcessorNotification extends EnrichedServerNotification {

  private static final long serialVersionUID = 1L;

  public MessageProcessorNotification(EnrichedNotificationInfo info, int action, String resourceIdentifier) {
    super(info, action, resourceIdentifier);
  }
}
