// Stand-in for the host's scheduler configuration: a name and a bound on concurrent tasks.
package org.mule.runtime.api.scheduler;

public final class SchedulerConfig {

  private String name;
  private int maxConcurrentTasks = -1;

  public static SchedulerConfig config() {
    return new SchedulerConfig();
  }

  public SchedulerConfig withName(String name) {
    this.name = name;
    return this;
  }

  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    this.maxConcurrentTasks = maxConcurrentTasks;
    return this;
  }

  public String getSchedulerName() {
    return name;
  }

  public int getMaxConcurrentTasks() {
    return maxConcurrentTasks;
  }
}
