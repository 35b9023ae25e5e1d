// Stand-in for the host's metadata string helpers.
package org.mule.metadata.internal.utils;

public class StringUtils {

  public static boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }
}
