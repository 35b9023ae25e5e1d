package org.mule.runtime.logging.otel.impl.export.log4j;

import io.opentelemetry.instrumentation.log4j.appender.v2_17.OpenTelemetryAppender;
import io.opentelemetry.sdk.OpenTelemetrySdk;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.ErrorHandler;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.filter.DenyAllFilter;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.mule.runtime.api.util.FunctionalUtils;

/**
 * A Mule-specific wrapper for {@link OpenTelemetryAppender} that adds:
 *
 * <ol>
 *   <li><b>Lifecycle management</b> – {@link MuleOpenTelemetryAppender} ensures the {@link OpenTelemetrySdk} it owns is
 *   stopped when the appender is stopped, preventing resource leaks.</li>
 *   <li><b>OpenTelemetry SDK management</b> – the OpenTelemetry SDK can be replaced during runtime. This appender provides a
 *   hook to switch the active SDK safely.</li>
 * </ol>
 *
 * @see OpenTelemetryAppender
 */
public class MuleOpenTelemetryAppender extends AbstractAppender {

  /**
   * Default timeout used when stopping the appender or its SDK to allow a graceful shutdown.
   */
  private static final long DEFAULT_SHUTDOWN_TIMEOUT_MILLIS = 10_000;

  // Delegate appender that performs actual log to OpenTelemetry conversion and export
  private final OpenTelemetryAppender delegate;

  // Lock used to guard lifecycle-related operations (start/stop/pause/resume/setLevel and SDK swapping).
  private final Object controlLock = new Object();

  // Supplier used to provide OpenTelemetrySdk instances; can be updated at runtime to support SDK hot-swapping
  private Supplier<OpenTelemetrySdk> openTelemetryLoggingSdkSupplier;

  // The currently active OpenTelemetrySdk instance managed by this appender
  private OpenTelemetrySdk currentSdk;

  // Filter used to temporarily suppress all log events
  private final Filter pauseFilter = DenyAllFilter.newBuilder().build();

  // State tracking for pause/resume operations
  private boolean paused = false;

  // A separate filter for log level management
  private volatile ThresholdFilter levelFilter = ThresholdFilter.createFilter(Level.INFO,
                                                                          Filter.Result.NEUTRAL,
                                                                          Filter.Result.DENY);

  // Hooks invoked during start/stop lifecycle events for additional setup or teardown
  private final Runnable onStartHook;
  private final Runnable onStopHook;

  /**
   * Creates a builder for {@link MuleOpenTelemetryAppender} based on an existing {@link OpenTelemetryAppender} delegate.
   *
   * @param delegate the OpenTelemetryAppender instance to wrap
   * @return a builder instance
   */
  public static MuleOpenTelemetryAppenderBuilder builder(OpenTelemetryAppender delegate) {
    return new MuleOpenTelemetryAppenderBuilder(delegate);
  }

  /**
   * private constructor to allow configuring the appender through builders.
   */
  private MuleOpenTelemetryAppender(OpenTelemetryAppender delegate, Supplier<OpenTelemetrySdk> openTelemetryLoggingSdkSupplier,
                                    Runnable onStartHook, Runnable onStopHook) {
    // Name, filter, layout, ignore-exceptions flag and properties are copied from the delegate, so
    // both start with the same configuration.
    super(delegate.getName(), delegate.getFilter(), delegate.getLayout(), delegate.ignoreExceptions(),
          delegate.getPropertyArray());
    this.delegate = delegate;
    this.openTelemetryLoggingSdkSupplier = openTelemetryLoggingSdkSupplier;
    this.onStartHook = onStartHook;
    this.onStopHook = onStopHook;
    addFilter(levelFilter);
  }

  /**
   * Updates the {@link OpenTelemetrySdk} supplier that will be used while starting the appender.
   *
   * <p>
   * Calling this method while the appender is active (between {@link #start()} and {@link #stop()}) will replace the current SDK
   * with the provided instance, closing the previous one and using the new configuration for export.
   *
   * <p>
   * If invoked when the appender is not started, the new supplier will be used the next time {@link #start()} is called.
   *
   * <p>
   * Uses a default 10-second timeout to shut down the previous SDK.
   *
   * @param openTelemetryLoggingSdkSupplier supplier that provides the new {@link OpenTelemetrySdk}
   */
  public void updateOpenTelemetrySdk(Supplier<OpenTelemetrySdk> openTelemetryLoggingSdkSupplier) {
    // 10 000 ms applies to shutting down the replaced SDK only.
    updateOpenTelemetrySdk(openTelemetryLoggingSdkSupplier, DEFAULT_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
  }

  /**
   * Updates the {@link OpenTelemetrySdk} supplier that will be used while starting the appender.
   *
   * <p>
   * Calling this method while the appender is active (between {@link #start()} and {@link #stop()}) will replace the current SDK
   * with the provided instance, closing the previous one and using the new configuration for export.
   *
   * <p>
   * If invoked when the appender is not started, the new supplier will be used the next time {@link #start()} is called.
   *
   * @param openTelemetryLoggingSdkSupplier supplier that provides the new {@link OpenTelemetrySdk}
   * @param oldSdkShutdownTimeout            timeout to wait for the previous SDK to shut down
   * @param oldSdkShutdownTimeoutUnit        time unit for {@code oldSdkShutdownTimeout}
   */
  public void updateOpenTelemetrySdk(Supplier<OpenTelemetrySdk> openTelemetryLoggingSdkSupplier, long oldSdkShutdownTimeout,
                                     TimeUnit oldSdkShutdownTimeoutUnit) {
    // Capture the new SDK instance outside of the lock to avoid holding control locks
    OpenTelemetrySdk newSdk = openTelemetryLoggingSdkSupplier.get();
    // The swap is refused only while stopping or stopped. In any other state the new SDK is
    // installed on the delegate immediately.
    OpenTelemetrySdk oldSdk;
    synchronized (controlLock) {
      // Do not allow updates once the appender is being stopped or has been stopped
      if (isStopping() || isStopped()) {
        // Ensure the newly created SDK is properly shut down
        newSdk.shutdown().join(oldSdkShutdownTimeout, oldSdkShutdownTimeoutUnit);
        return;
      }
      this.openTelemetryLoggingSdkSupplier = openTelemetryLoggingSdkSupplier;
      // Swap SDKs under lock, but defer closing the old one to avoid long blocking while holding the lock
      oldSdk = currentSdk;
      currentSdk = newSdk;
      delegate.setOpenTelemetry(newSdk);
    }
    // Null when no SDK had been installed yet, so there is nothing to release.
    if (oldSdk != null) {
      // Perform shutdown outside the control lock to avoid serialization of concurrent update requests
      oldSdk.shutdown().join(oldSdkShutdownTimeout, oldSdkShutdownTimeoutUnit);
    }
  }

  @Override
  public void append(LogEvent event) {
    // Every received event is forwarded unchanged. This method does not evaluate the pause or
    // level filters itself; those filters sit on this wrapper, not on the delegate.
    delegate.append(event);
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public Layout<? extends java.io.Serializable> getLayout() {
    return delegate.getLayout();
  }

  @Override
  public boolean ignoreExceptions() {
    return delegate.ignoreExceptions();
  }

  @Override
  public ErrorHandler getHandler() {
    return delegate.getHandler();
  }

  @Override
  public void setHandler(ErrorHandler handler) {
    delegate.setHandler(handler);
  }

  /**
   * Reports the delegate's state, not the stopping and stopped marks this wrapper sets on itself.
   */
  @Override
  public LifeCycle.State getState() {
    return delegate.getState();
  }

  /**
   * Starts the appender.
   */
  @Override
  public void start() {
    synchronized (controlLock) {
      // Start is one-shot. A stopped or stopping appender never restarts, and a second start does
      // not call the supplier again.
      if (isStopping() || isStopped() || isStarted()) {
        return;
      }
      // Initialize the active SDK from the configured supplier, unless an update already installed one
      if (currentSdk == null) {
        currentSdk = openTelemetryLoggingSdkSupplier.get();
      }
      delegate.setOpenTelemetry(currentSdk);
      delegate.start();
      super.start();
      onStartHook.run();
    }
  }

  @Override
  public void stop() {
    // Gives the delegate stop and the SDK shutdown a combined 10 000 ms budget.
    stop(DEFAULT_SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
  }

  /**
   * Stops the appender and its owned OpenTelemetry SDK within the provided timeout.
   * <p>
   * The method first transitions the appender to the stopping state and extracts the current SDK under {@code controlLock}. This
   * avoids holding the lock during potentially long I/O operations (like flushing/closing the delegate or waiting for SDK
   * shutdown), which could otherwise block concurrent updates triggered by
   * {@link #updateOpenTelemetrySdk(java.util.function.Supplier)}.
   * <p>
   * The timeout is consumed sequentially between the delegate stop and the SDK shutdown: each stage receives the remaining time
   * based on elapsed milliseconds using {@link java.lang.System#currentTimeMillis()}, ensuring the total wait does not exceed the
   * provided timeout. If a stage exhausts the timeout budget it will complete quickly, yet the method still guarantees the appender
   * is marked stopped.
   *
   * @param timeout  maximum time to wait for both the delegate and SDK shutdowns to finish (split across stages)
   * @param timeUnit time unit for {@code timeout}
   * @return {@code true} if the appender moved to the stopped state before or during this stop operation
   */
  @Override
  public boolean stop(long timeout, TimeUnit timeUnit) {
    OpenTelemetrySdk sdkToShutdown;
    synchronized (controlLock) {
      if (isStopping() || isStopped()) {
        // Returns at once, even while another thread is still inside its shutdown stages. A caller
        // is not made to wait for that shutdown to finish.
        return true;
      }
      // Mark appender as stopping before performing potentially long shutdown and extract the SDK under lock to avoid
      // blocking concurrent updateOpenTelemetrySdk calls (holding controlLock while waiting on delegate/SDK shutdown would
      // serialize unrelated updates and prolong large waits).
      setStopping();
      // Null when stop runs before any SDK was installed. In that case only the delegate stop and
      // the stop hook run.
      sdkToShutdown = currentSdk;
    }

    // The budget starts after the lock is released and is shared by both stages. With a 10 000 ms
    // timeout, if the delegate stop takes 3 000 ms, the SDK shutdown gets about 7 000 ms. If the
    // delegate uses up the whole budget, the SDK gets 0 ms.
    long timeoutBudgetExpiration = System.currentTimeMillis() + timeUnit.toMillis(timeout);
    Throwable pending = null;
    try {
      try {
        if (!delegate.isStopped()) {
          // Close the appender resources
          delegate.stop(remainingMillis(timeoutBudgetExpiration), TimeUnit.MILLISECONDS);
        }
        // Runs even if start never ran, and inside the try so a failing hook still reaches the SDK
        // shutdown.
        onStopHook.run();
      } catch (Throwable t) {
        // Preserve throwable propagation while still ensuring the SDK shutdown happens in the finally block.
        pending = t;
        // Recorded before rethrowing so the finally block can attach an SDK shutdown failure to it
        // as suppressed. This is a precise rethrow, so no throws clause is needed.
        throw t;
      }
    } finally {
      try {
        if (sdkToShutdown != null) {
          // Shutdown (and command export termination) of the SDK used by this appender with the timeout applied.
          sdkToShutdown.shutdown().join(remainingMillis(timeoutBudgetExpiration), TimeUnit.MILLISECONDS);
        }
      } catch (Throwable t) {
        // If only the SDK shutdown fails, its throwable propagates. If the delegate stage already
        // failed, that original throwable keeps propagating, with the SDK failure attached as
        // suppressed.
        if (pending == null) {
          throw t;
        }
        // Preserve original failure from delegate shutdown even if SDK shutdown also fails.
        pending.addSuppressed(t);
      } finally {
        // Runs on every path, including failures and an exhausted budget, so a stop that returns
        // or throws always leaves this appender marked stopped.
        setStopped();
      }
    }

    // Any normal return reports true, including when another caller did the stopping.
    return true;
  }

  /**
   * Pauses log event processing temporarily, e.g., to allow for SDK change or any other maintenance operations. This method is
   * idempotent.
   */
  public void pause() {
    synchronized (controlLock) {
      if (!paused) {
        // The same filter instance is always used, so resume can remove exactly what pause added.
        // The paused flag stops it from being added twice.
        this.addFilter(pauseFilter);
        this.paused = true;
      }
    }
  }

  /**
   * Resumes log event processing after a pause. This method is idempotent.
   */
  public void resume() {
    synchronized (controlLock) {
      if (paused) {
        this.removeFilter(pauseFilter);
        this.paused = false;
      }
    }
  }

  /**
   * Sets the application controlled minimum log level to be processed.
   * <p>
   * This method removes the filter previously added (levelFilter) via this method and creates a new one based on the provided
   * level. If an error occurs, it keeps the currently-active filter.
   *
   * @param loggingLevel the minimum {@link org.apache.logging.log4j.Level} to be processed.
   */
  public void setLevel(Level loggingLevel) {
    // The filter is built outside the lock so the lock is only held for the swap. Events at
    // loggingLevel or more severe stay neutral, and the rest are denied.
    ThresholdFilter newLevelFilter = ThresholdFilter.createFilter(loggingLevel,
                                                                  Filter.Result.NEUTRAL,
                                                                  Filter.Result.DENY);
    synchronized (controlLock) {
      // Add the new filter BEFORE removing the old one to ensure that, at every moment, at least one ThresholdFilter is present
      // to apply a level.
      this.addFilter(newLevelFilter);
      // Remove the old filter to avoid unbounded growth of filters attached to the appender.
      ThresholdFilter toRemove = levelFilter;
      // The field is volatile, so getLevel reads the latest value without taking the lock.
      levelFilter = newLevelFilter;
      removeFilter(toRemove);
    }
  }

  /**
   * This appender uses a ThresholdFilter internally.
   *
   * @return Internally tracked appender level.
   */
  public Level getLevel() {
    return this.levelFilter.getLevel();
  }

  private static long remainingMillis(long timeoutBudgetExpiration) {
    // Clamped at zero so a spent budget never becomes a negative wait. For example, an expiry of 1
    // 000 with a current time of 1 200 yields 0, not -200.
    long remainingTimeoutMillis = timeoutBudgetExpiration - System.currentTimeMillis();
    return remainingTimeoutMillis > 0 ? remainingTimeoutMillis : 0;
  }

  /**
   * Builder class for constructing {@link MuleOpenTelemetryAppender} instances.
   * <p>
   * Allows configuring optional hooks for start and stop events, and enforces that the required {@link OpenTelemetrySdk} supplier
   * is provided.
   */
  public static class MuleOpenTelemetryAppenderBuilder {

    // Delegate appender containing the core OpenTelemetry logging logic
    private final OpenTelemetryAppender delegate;
    // Supplier that provides the OpenTelemetrySdk instances
    private Supplier<OpenTelemetrySdk> openTelemetryLoggingSdkSupplier;
    // Hooks invoked during lifecycle transitions
    private Runnable onStartHook = FunctionalUtils.noOpRunnable();
    private Runnable onStopHook = FunctionalUtils.noOpRunnable();

    /**
     * Private constructor to enforce creation through {@link #builder(OpenTelemetryAppender)}.
     */
    private MuleOpenTelemetryAppenderBuilder(OpenTelemetryAppender delegate) {
      this.delegate = delegate;
    }

    /**
     * Sets the supplier that provides the initial {@link OpenTelemetrySdk}.
     */
    public MuleOpenTelemetryAppenderBuilder withOpenTelemetryLoggingSdkProvider(Supplier<OpenTelemetrySdk> openTelemetryLoggingSdkSupplier) {
      this.openTelemetryLoggingSdkSupplier = openTelemetryLoggingSdkSupplier;
      return this;
    }

    /**
     * Sets a hook to run immediately when the appender starts.
     */
    public MuleOpenTelemetryAppenderBuilder withOnStartHook(Runnable onStartHook) {
      this.onStartHook = onStartHook;
      return this;
    }

    /**
     * Sets a hook to run immediately when the appender stops.
     */
    public MuleOpenTelemetryAppenderBuilder withOnStopHook(Runnable onStopHook) {
      this.onStopHook = onStopHook;
      return this;
    }

    /**
     * Builds a new {@link MuleOpenTelemetryAppender} instance.
     *
     * @throws NullPointerException if the required {@link #openTelemetryLoggingSdkSupplier} is not provided.
     */
    public MuleOpenTelemetryAppender build() {
      Objects.requireNonNull(openTelemetryLoggingSdkSupplier, "openTelemetryLoggingSdkSupplier must be provided");
      // The start and stop hooks default to no-op runnables when not set. Only the supplier is
      // required.
      return new MuleOpenTelemetryAppender(delegate, openTelemetryLoggingSdkSupplier, onStartHook, onStopHook);
    }
  }

}
