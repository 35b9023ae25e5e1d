package org.mule.runtime.module.observability.internal.configuration.file;

import jakarta.inject.Inject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches sets of files on a {@link Scheduler} and runs a caller-supplied {@link Runnable} when any of a registration's
 * files change. One scheduler thread is shared across every registration. Files are compared by their last-modified time
 * only.
 */
public final class ObservabilityConfigurationFileWatcher implements Startable, Stoppable
{

  /**
   * Overrides the watcher poll delay in milliseconds (default: 60000).
   */
  public static final String MULE_OBSERVABILITY_CONFIGURATION_WATCHER_DEFAULT_DELAY_PROPERTY =
      "mule.observability.configuration.configurationFileWatcherDelay";

  private static final String WATCHER_SCHEDULER_NAME = "ObservabilityConfigurationFileWatcher";
  private static final Logger LOGGER = LoggerFactory.getLogger(ObservabilityConfigurationFileWatcher.class);

  /**
   * Volatile so the unlocked first read in shared() sees a fully constructed instance published by
   * another thread.
   */
  private static volatile ObservabilityConfigurationFileWatcher sharedInstance;
  private static final Object SHARED_LOCK = new Object();

  /**
   * Read once per instance from the system property. It serves as both the initial delay and the
   * gap between polls, so the first poll runs one full delay after the scheduler starts.
   */
  private final long delay =
      Long.getLong(MULE_OBSERVABILITY_CONFIGURATION_WATCHER_DEFAULT_DELAY_PROPERTY, 60_000L);
  /**
   * Copy-on-write lets pollAll iterate over a snapshot without locking while register or a closed
   * handle changes the list.
   */
  private final List<Registration> registrations = new CopyOnWriteArrayList<>();
  private final Object registrationLock = new Object();
  private final Object threadLock = new Object();
  private boolean active;
  private Scheduler scheduler;
  private ScheduledFuture<?> pollTask;
  private SchedulerService schedulerService;

  @Inject
  public void setSchedulerService(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  /**
   * Returns the shared watcher instance, creating it lazily on first access.
   */
  public static ObservabilityConfigurationFileWatcher shared() {
    ObservabilityConfigurationFileWatcher instance = sharedInstance;
    if (instance == null) {
      synchronized (SHARED_LOCK) {
        instance = sharedInstance;
        if (instance == null) {
          instance = new ObservabilityConfigurationFileWatcher();
          sharedInstance = instance;
        }
      }
    }
    return instance;
  }

  /** Replaces the shared instance, allowing tests to inject a mocked or freshly prepared watcher. */
  static void setSharedForTesting(ObservabilityConfigurationFileWatcher instance) {
    synchronized (SHARED_LOCK) {
      sharedInstance = instance;
    }
  }

  /**
   * Registers a caller-scoped set of files that triggers {@code doOnChange} when any of them change, replacing any
   * previous registration with the same id.
   */
  public AutoCloseable register(String id, List<File> files, Runnable doOnChange) {
    Objects.requireNonNull(id, "id must not be null");
    Objects.requireNonNull(files, "files must not be null");
    Objects.requireNonNull(doOnChange, "doOnChange must not be null");
    Registration registration = new Registration(id, files, doOnChange);
    // Remove and add happen under one lock so two concurrent registrations with the same id cannot
    // both survive.
    synchronized (registrationLock) {
      registrations.removeIf(existing -> id.equals(existing.id));
      registrations.add(registration);
    }
    // Registering before start() or before the scheduler service is injected only queues the
    // registration. start() begins polling later.
    ensureSchedulerRunning();
    // Removes this exact instance, because Registration compares by identity. Closing a handle
    // whose id was re-registered therefore leaves the newer registration in place.
    return () -> {
      registrations.remove(registration);
      stopSchedulerIfIdle();
    };
  }

  @Override
  public void start() {
    synchronized (threadLock) {
      active = true;
    }
    ensureSchedulerRunning();
  }

  @Override
  public void stop() {
    synchronized (threadLock) {
      active = false;
      stopScheduler();
    }
  }

  private void ensureSchedulerRunning() {
    synchronized (threadLock) {
      if (active && scheduler == null && !registrations.isEmpty() && schedulerService != null) {
        // A single concurrent task keeps polls from overlapping. Registration state is read and
        // written without locks, so this matters.
        scheduler = schedulerService.customScheduler(SchedulerConfig.config()
            .withName(WATCHER_SCHEDULER_NAME)
            .withMaxConcurrentTasks(1)
            .withPriority(Thread.MIN_PRIORITY)
            .withShutdownTimeout(0, TimeUnit.MILLISECONDS));
        // With a fixed delay, a slow reload pushes the next poll back instead of queueing polls
        // behind it.
        pollTask = scheduler.scheduleWithFixedDelay(this::pollAll, delay, delay, TimeUnit.MILLISECONDS);
      }
    }
  }

  private void stopSchedulerIfIdle() {
    synchronized (threadLock) {
      if (registrations.isEmpty()) {
        stopScheduler();
      }
    }
  }

  /**
   * Callers must hold threadLock. pollTask is set together with scheduler, so it is non-null here.
   */
  private void stopScheduler() {
    if (scheduler != null) {
      pollTask.cancel(true);
      scheduler.stop();
      pollTask = null;
      scheduler = null;
    }
  }

  private void pollAll() {
    registrations.forEach(Registration::poll);
  }

  boolean isPollingForTesting() {
    synchronized (threadLock) {
      return scheduler != null;
    }
  }

  /** One registered set of files that triggers a single caller-supplied runnable on change. */
  private static final class Registration {

    // registration order keeps the polling order deterministic
    private final Map<File, Long> lastModified = new LinkedHashMap<>();
    private final String id;
    private final Runnable doOnChange;
    private boolean warnedFailure;
    private boolean warnedMissing;

    private Registration(String id, List<File> files, Runnable doOnChange) {
      this.id = id;
      this.doOnChange = doOnChange;
      for (File file : files) {
        // Null entries are skipped, and duplicate files collapse into one key. The baseline is
        // taken now, so files that already exist do not trigger a reload on the first poll.
        if (file != null) {
          this.lastModified.put(file, currentModifiedTime(file));
        }
      }
    }

    private void poll() {
      // New times are staged here and committed only after the handler succeeds.
      final Map<File, Long> current = new LinkedHashMap<>(lastModified.size());
      boolean changed = false;
      for (File file : lastModified.keySet()) {
        long modifiedTime = currentModifiedTime(file);
        current.put(file, modifiedTime);
        long previous = lastModified.get(file);
        // A time of 0 means the file is missing, unreadable or denied. A missing file never counts
        // as a change. When it reappears, its nonzero time differs from the stored 0 and triggers
        // a reload.
        if (modifiedTime == 0L) {
          // file missing: warn once and wait until it is restored
          if (previous != 0L) {
            // Storing 0 right away keeps this file from warning again on later polls.
            // warnedMissing limits warnings to one per registration until a reload succeeds.
            lastModified.put(file, 0L);
            if (!warnedMissing) {
              LOGGER.warn("Watched observability file {} is missing; the configured reload will run once it is restored.",
                          file.getName());
              warnedMissing = true;
            }
          }
        } else if (modifiedTime != previous) {
          changed = true;
        }
      }
      // The handler runs at most once per poll, however many files changed.
      if (!changed) {
        return;
      }
      try {
        doOnChange.run();
        // If the handler throws, nothing is committed. Example: the baseline is 1000, the file
        // becomes 2000 and the reload fails. The stored value stays 1000, so the next poll sees
        // 2000 ≠ 1000 and retries.
        lastModified.putAll(current);
        // Cleared so a later failure or missing file is logged again.
        warnedFailure = false;
        warnedMissing = false;
      } catch (Exception e) {
        // keep lastModified at the last good values -> the next poll retries the reload
        if (!warnedFailure) {
          LOGGER.warn("An observability file-change handler failed; keeping the previous state and retrying on the next poll.",
                      e);
          warnedFailure = true;
        }
      }
    }

    private static long currentModifiedTime(File file) {
      try {
        return file.lastModified();
      } catch (SecurityException e) {
        LOGGER.warn("Could not read the last-modified time of file {}.", file.getName(), e);
        return 0L;
      }
    }
  }
}
