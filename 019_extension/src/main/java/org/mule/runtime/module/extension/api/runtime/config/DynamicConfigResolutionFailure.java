package org.mule.runtime.module.extension.api.runtime.config;

import java.util.Objects;

/**
 * Contains the details of an error that occurred while fetching a {@link ConfigurationProvider}
 */
public final class DynamicConfigResolutionFailure {

  private final long timestampMillis;
  private final Throwable error;

  /**
   * Creates a new {@link DynamicConfigResolutionFailure} event.
   *
   * @param timestampMillis the timestamp (epoch millis) when the resolution failure occurred
   * @param error the error that broke the resolution of the {@link ConfigurationProvider}
   */
  public DynamicConfigResolutionFailure(long timestampMillis, Throwable error) {
    // Runs before any field is assigned, so a null error fails construction with this message.
    // getError therefore never returns null. The timestamp itself is not validated.
    Objects.requireNonNull(error, "error cannot be null");
    this.timestampMillis = timestampMillis;
    this.error = error;
  }

  /**
   * @return the timestamp (epoch millis) when the resolution failure occurred
   */
  public long getTimestampMillis() {
    return timestampMillis;
  }

  /**
   * @return the error that broke the resolution of the {@link ConfigurationProvider}
   */
  public Throwable getError() {
    return error;
  }
}
