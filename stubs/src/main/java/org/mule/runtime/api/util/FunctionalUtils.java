// Stand-in for the host's functional helpers: a runnable that does nothing.
package org.mule.runtime.api.util;

public final class FunctionalUtils {

  private FunctionalUtils() {}

  public static Runnable noOpRunnable() {
    return () -> {
    };
  }
}
