package org.mule.runtime.extension.ic.internal.utils;

/**
 * Measures elapsed time using {@link System#nanoTime()}.
 *
 * <p><strong>Thread-safety:</strong> Instances are immutable; {@code start()} /
 * {@code elapsedMs()} may be safely called from any thread.
 */
public final class SystemNanoTimeClock {

  private final long startNanos;

  private SystemNanoTimeClock(long startNanos) {
    this.startNanos = startNanos;
  }

  /**
   * Captures the start reading using {@link System#nanoTime()}.
   *
   * @return a new clock instance capturing the current nanotime.
   */
  public static SystemNanoTimeClock start() {
    return new SystemNanoTimeClock(System.nanoTime());
  }

  /**
   * Elapsed duration since {@link #start()} was called, in milliseconds.
   *
   * @return elapsed milliseconds (truncated).
   */
  public long elapsedMs() {
    long deltaNanos = System.nanoTime() - startNanos;
    // Integer division truncates, so 1,999,999 ns reports as 1 ms. nanoTime differences are valid
    // only within one JVM.
    return deltaNanos / 1_000_000L;
  }
}
