package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.connectivity.internal.connection.HasDelegate;

/**
 * Shared, side-effect-free rendering helpers used by the troubleshooting operations.
 */
public final class RenderingUtils {

  public static final String NOT_AVAILABLE = "n/a";
  public static final String NONE = "None";

  private static final Pattern USER_INFO_PATTERN = Pattern.compile("//[^/@\\s]+@");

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

  /** Removes the user info of every URL in {@code text}; null stays null. */
  public static String redactUserInfo(String text) {
    if (text == null) {
      return null;
    }
    return USER_INFO_PATTERN.matcher(text).replaceAll("//<redacted>@");
  }

  /**
   * Unwrap chained {@link ConnectionProvider} delegates to reach the underlying, concrete provider.
   */
  public static ConnectionProvider<?> unwrapDelegates(ConnectionProvider<?> connectionProvider) {
    ConnectionProvider<?> current = connectionProvider;
    while (current instanceof HasDelegate) {
      Object delegate = ((HasDelegate) current).getDelegate();
      // Unwrapping stops at a delegate that is not a ConnectionProvider or that is the wrapper
      // itself, which avoids spinning on a self-referencing wrapper.
      if (delegate instanceof ConnectionProvider && delegate != current) {
        current = (ConnectionProvider<?>) delegate;
      } else {
        break;
      }
    }
    return current;
  }

  /** Reads a field declared by the target's class or one of its superclasses; null when absent or unreadable. */
  public static Object readField(Object target, String fieldName) {
    Class<?> klass = target.getClass();
    // The lookup climbs the hierarchy until the field is found. Only a missing field moves up a
    // level.
    while (klass != null && klass != Object.class) {
      try {
        Field field = klass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
      } catch (NoSuchFieldException ignored) {
        klass = klass.getSuperclass();
      } catch (Exception ignored) {
        // Any other reflection failure stops the search and reads as absent, the same as a missing
        // field.
        return null;
      }
    }
    return null;
  }
}
