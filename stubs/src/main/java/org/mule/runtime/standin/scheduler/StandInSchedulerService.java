// Stand-in for the host's scheduler service: each scheduler is a named scheduled thread pool of daemon threads that its
// owner stops.
package org.mule.runtime.standin.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

public class StandInSchedulerService implements SchedulerService {

  private static final int IO_THREADS = 16;

  @Override
  public Scheduler ioScheduler() {
    return ioScheduler(SchedulerConfig.config());
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config) {
    return create(config, IO_THREADS, "io");
  }

  @Override
  public Scheduler customScheduler(SchedulerConfig config) {
    return create(config, 1, "custom");
  }

  private static Scheduler create(SchedulerConfig config, int defaultThreads, String kind) {
    int threads = config.getMaxConcurrentTasks() > 0 ? config.getMaxConcurrentTasks() : defaultThreads;
    String name = config.getSchedulerName() != null ? config.getSchedulerName() : kind;
    return new PoolScheduler(name, threads);
  }

  private static final class PoolScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

    private final String name;

    PoolScheduler(String name, int threads) {
      super(threads, new java.util.concurrent.ThreadFactory() {

        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
          Thread thread = new Thread(r, name + "." + count.incrementAndGet());
          thread.setDaemon(true);
          return thread;
        }
      });
      this.name = name;
      setRemoveOnCancelPolicy(true);
    }

    @Override
    public void stop() {
      shutdownNow();
    }

    @Override
    public String getName() {
      return name;
    }
  }
}
