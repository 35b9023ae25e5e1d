// Stand-in for the host's scheduler service: hands out schedulers (one thread pool each, sized by the configuration's
// bound on concurrent tasks, else by the processors) and stops them all when the container stops.
package org.mule.runtime.module.launcher;

import static org.mule.runtime.api.scheduler.SchedulerConfig.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

public class SimpleSchedulerService implements SchedulerService {

  private final List<Scheduler> schedulers = new CopyOnWriteArrayList<>();

  @Override
  public Scheduler ioScheduler() {
    return ioScheduler(config());
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config) {
    return create(config, "io");
  }

  @Override
  public Scheduler customScheduler(SchedulerConfig config) {
    return create(config, "custom");
  }

  private Scheduler create(SchedulerConfig config, String defaultName) {
    String name = config.getSchedulerName() != null ? config.getSchedulerName() : defaultName;
    int threads = config.getMaxConcurrentTasks() > 0 ? config.getMaxConcurrentTasks() : Runtime.getRuntime().availableProcessors();
    Scheduler scheduler = new SimpleScheduler(name, threads);
    schedulers.add(scheduler);
    return scheduler;
  }

  public void stop() {
    for (Scheduler scheduler : schedulers) {
      scheduler.stop();
    }
    schedulers.clear();
  }
}
