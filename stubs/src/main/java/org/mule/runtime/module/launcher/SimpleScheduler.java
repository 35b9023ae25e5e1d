// Stand-in for the host's schedulers: a scheduled thread pool of daemon threads named after the scheduler.
package org.mule.runtime.module.launcher;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;

public class SimpleScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

  private final String name;

  public SimpleScheduler(String name, int threads) {
    super(threads, new ThreadFactory() {

      private final AtomicInteger count = new AtomicInteger();

      @Override
      public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "." + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      }
    });
    this.name = name;
  }

  @Override
  public void stop() {
    // This stub stops at once, interrupting running tasks and dropping queued ones; the host's
    // stop first shuts down gracefully and waits for running tasks.
    shutdownNow();
  }

  @Override
  public String getName() {
    return name;
  }
}
