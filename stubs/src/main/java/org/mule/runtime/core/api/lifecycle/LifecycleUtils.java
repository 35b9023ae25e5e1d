// Stand-in for the host's lifecycle helpers: disposes an object when it is Disposable, logging a failure.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;

public final class LifecycleUtils {

  private LifecycleUtils() {}

  public static void disposeIfNeeded(Object object, Logger logger) {
    if (object instanceof Disposable) {
      try {
        ((Disposable) object).dispose();
      } catch (Exception e) {
        logger.error("Exception found trying to dispose object. Shutdown will continue", e);
      }
    }
  }
}
