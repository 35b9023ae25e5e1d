// Stand-in for the host's JDK version helper: a java.version string split into its numbers ("1.8.0_292" is Java 8).
package org.mule.runtime.core.internal.util.version;

public class JdkVersionUtils {

  public static class JdkVersion {

    private final String version;
    private final int major;

    public JdkVersion(String version) {
      this.version = version;
      String[] parts = version.split("[._+-]");
      int first = Integer.parseInt(parts[0]);
      this.major = first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
    }

    public int getMajor() {
      return major;
    }

    @Override
    public String toString() {
      return version;
    }
  }
}
