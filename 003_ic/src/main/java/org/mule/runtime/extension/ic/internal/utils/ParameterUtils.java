package org.mule.runtime.extension.ic.internal.utils;

import java.util.Map;
import java.util.Set;

public class ParameterUtils {

  private ParameterUtils() {}

  /**
   * Remove the parameters at the specified keys.
   *
   * @param parameters the original parameters.
   * @param keysToRemove the keys to remove.
   * @return the parameters without the keys to remove.
   */
  public static Map<String, Object> removeParameters(Map<String, Object> parameters, Set<String> keysToRemove) {
    // This mutates and returns the same map, so the caller's map must be modifiable and loses
    // those keys.
    keysToRemove.stream().filter(parameters::containsKey).forEach(parameters::remove);
    return parameters;
  }
}
