/*
 * Null and whitespace-only strings both count as empty; "  " returns true.
 */
package org.mule.runtime.extension.ic.internal.utils;

public class StringUtils {

  private StringUtils() {}

  public static boolean isNullOrEmpty(String str) {
    return str == null || str.trim().isEmpty();
  }
}
