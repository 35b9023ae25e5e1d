// Stand-in for the host's scheduler service.
package org.mule.runtime.api.scheduler;

import org.mule.runtime.api.service.Service;

public interface SchedulerService extends Service {

  Scheduler ioScheduler();

  Scheduler ioScheduler(SchedulerConfig config);

  Scheduler customScheduler(SchedulerConfig config);
}
