package org.mule.runtime.module.troubleshooting.internal.operations;

import java.net.InetAddress;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background DNS health check scheduler.
 *
 * <p>
 * Runs {@link DnsHealthCheck#check} on a dedicated scheduler and caches the latest result with a timestamp, so readers of
 * {@link #snapshot()} never block on DNS resolution.
 *
 * <p>
 * The check runs once per hour. The first check is run immediately on {@link #start(SchedulerService)}.
 */
public final class PeriodicDnsHealthCheck {

  static final String SCHEDULER_NAME = "troubleshooting-dns-healthcheck";

  /**
   * Re-check period, in hours.
   */
  static final long PERIOD_HOURS = 1;

  private static final Logger LOGGER = LoggerFactory.getLogger(PeriodicDnsHealthCheck.class);

  /**
   * Paired snapshot of the most recent check result and when it was computed, swapped atomically as a single field.
   */
  public record DnsHealthSnapshot(DnsHealthCheck.Result result, long computedAtEpochMillis) {
  }

  private final Supplier<DnsHealthCheck.Result> dnsHealthCheckSupplier;
  private final LongSupplier clock;

  private volatile Scheduler scheduler;
  private volatile ScheduledFuture<?> scheduledFuture;
  private volatile DnsHealthSnapshot snapshot;

  /**
   * Creates a production instance backed by the JDK resolver and wall-clock time.
   *
   * @return a new, not-yet-started {@link PeriodicDnsHealthCheck}
   */
  public static PeriodicDnsHealthCheck create() {
    return new PeriodicDnsHealthCheck(() -> DnsHealthCheck.check(InetAddress::getAllByName), System::currentTimeMillis);
  }

  PeriodicDnsHealthCheck(Supplier<DnsHealthCheck.Result> dnsHealthCheckSupplier, LongSupplier clock) {
    this.dnsHealthCheckSupplier = dnsHealthCheckSupplier;
    this.clock = clock;
  }

  /**
   * Starts the background scheduler and runs the first check immediately. A second call while running stops the current
   * scheduler and starts a new one.
   *
   * @param schedulerService scheduler service used to create a dedicated single-threaded scheduler
   */
  public synchronized void start(SchedulerService schedulerService) {
    // Stopping first keeps a restart from leaving the previous scheduler running.
    stop();
    scheduler = schedulerService.customScheduler(SchedulerConfig.config()
        .withName(SCHEDULER_NAME)
        .withMaxConcurrentTasks(1));
    // An initial delay of 0 runs the first check at once. A run longer than the period delays the
    // next one rather than overlapping it.
    scheduledFuture = scheduler.scheduleAtFixedRate(this::runOnce, 0, PERIOD_HOURS, TimeUnit.HOURS);
  }

  /**
   * Stops the background scheduler. Safe to call multiple times or before {@link #start} was ever called.
   */
  public synchronized void stop() {
    if (scheduledFuture != null) {
      // Passing false lets a check already in progress finish instead of interrupting it.
      scheduledFuture.cancel(false);
      scheduledFuture = null;
    }
    if (scheduler != null) {
      scheduler.stop();
      scheduler = null;
    }
  }

  /**
   * Returns the most recent check snapshot, or {@code null} if no check has completed yet.
   *
   * @return the latest snapshot, or {@code null}
   */
  public DnsHealthSnapshot snapshot() {
    return snapshot;
  }

  void runOnce() {
    try {
      // The check runs before the clock is read, so the timestamp marks when resolution finished.
      // Result and time are published together through one volatile write.
      snapshot = new DnsHealthSnapshot(dnsHealthCheckSupplier.get(), clock.getAsLong());
    } catch (Throwable t) {
      LOGGER.warn("Periodic DNS health check failed; keeping the previous snapshot", t);
    }
  }
}
