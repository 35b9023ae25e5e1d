// Stand-in for the host's scheduler configuration: a name, a bound on concurrent tasks, a thread priority and a shutdown
// timeout.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.TimeUnit;

public final class SchedulerConfig {

  private String name;
  private int maxConcurrentTasks = -1;
  private int priority = Thread.NORM_PRIORITY;
  private long shutdownTimeoutMillis = -1;

  public static SchedulerConfig config() {
    return new SchedulerConfig();
  }

  /**
   * Each with method changes this object and returns it, unlike the host's SchedulerConfig, whose
   * with methods return a changed copy.
   */
  public SchedulerConfig withName(String name) {
    this.name = name;
    return this;
  }

  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    this.maxConcurrentTasks = maxConcurrentTasks;
    return this;
  }

  public SchedulerConfig withPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public SchedulerConfig withShutdownTimeout(long shutdownTimeout, TimeUnit unit) {
    this.shutdownTimeoutMillis = unit.toMillis(shutdownTimeout);
    return this;
  }

  public int getPriority() {
    return priority;
  }

  public long getShutdownTimeoutMillis() {
    return shutdownTimeoutMillis;
  }

  public String getSchedulerName() {
    return name;
  }

  public int getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }
}
