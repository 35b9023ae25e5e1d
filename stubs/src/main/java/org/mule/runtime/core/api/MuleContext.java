// Stand-in for the host's application context: what the parts reach through it.
package org.mule.runtime.core.api;

import org.mule.runtime.core.api.context.notification.ServerNotificationManager;

public interface MuleContext {

  default ServerNotificationManager getNotificationManager() {
    return null;
  }
}
