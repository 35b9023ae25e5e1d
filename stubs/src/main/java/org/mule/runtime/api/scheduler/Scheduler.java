// Stand-in for the host's scheduler type: a scheduled executor with a name that is stopped by its owner.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface Scheduler extends ScheduledExecutorService {

  void stop();

  String getName();
}
