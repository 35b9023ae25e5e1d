// Stand-in for the host's notification that a message received or sent by a connector.
package org.mule.runtime.api.notification;

public class ConnectorMessageNotification extends EnrichedServerNotification {

  private static final long serialVersionUID = 1L;

  public ConnectorMessageNotification(EnrichedNotificationInfo info, int action, String resourceIdentifier) {
    super(info, action, resourceIdentifier);
  }
}
