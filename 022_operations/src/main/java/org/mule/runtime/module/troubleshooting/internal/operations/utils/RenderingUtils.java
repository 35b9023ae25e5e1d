package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Shared, side-effect-free rendering helpers used by the troubleshooting operations.
 */
public final class RenderingUtils {

  public static final String NOT_AVAILABLE = "n/a";
  public static final String NONE = "None";

  private RenderingUtils() {}

  /**
   * Renders an epoch-millis timestamp as an ISO-8601 date-time in the system default zone, or {@link #NOT_AVAILABLE} when the
   * value is not yet known (non-positive).
   */
  public static String formatMillis(long epochMillis) {
    // Zero counts as unknown too, so the epoch instant itself renders as n/a.
    if (epochMillis <= 0) {
      return NOT_AVAILABLE;
    }
    // Output depends on the JVM default zone and carries both offset and zone id, such as
    // "+01:00[Europe/Paris]".
    return DateTimeFormatter.ISO_DATE_TIME.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
  }

  /** Returns the throwable's message, or its simple class name when there is no message. */
  public static String reason(Throwable throwable) {
    // A null message falls back to the simple class name; throwable itself must be non-null.
    return throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
  }
}
