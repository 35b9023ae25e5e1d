package org.mule.runtime.module.extension.api.runtime.config;

/**
 * Contains the details of a successful creation event regarding an operation that resolves (or creates) a
 * {@link ConfigurationInstance} for a specific {@link ConfigurationProvider}.
 */
public final class DynamicConfigCreation {

  private final long timestampMillis;
  private final String componentLocation;

  /**
   * Creates a new {@link DynamicConfigCreation} event.
   *
   * @param timestampMillis the timestamp (epoch millis) when the creation occurred
   * @param componentLocation the location of the component that caused the creation of the associated instance
   */
  public DynamicConfigCreation(long timestampMillis, String componentLocation) {
    // Unlike DynamicConfigResolutionFailure, nothing is checked here. A null componentLocation is
    // accepted, and the timestamp is stored as given without checking that it is a plausible epoch
    // value.
    this.timestampMillis = timestampMillis;
    this.componentLocation = componentLocation;
  }

  /**
   * @return the timestamp (in epoch milliseconds) at which the creation was triggered.
   */
  public long getTimestampMillis() {
    return timestampMillis;
  }

  /**
   * @return the location of the component that triggered the creation of the associated {@link ConfigurationInstance}
   */
  public String getComponentLocation() {
    return componentLocation;
  }
}
