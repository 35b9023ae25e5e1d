// Stand-in for the host's metadata model: text helpers of the metadata library.
package org.mule.metadata.internal.utils;

public final class StringUtils {

  private StringUtils() {}

  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  public static boolean isNotEmpty(String text) {
    return !isEmpty(text);
  }
}
