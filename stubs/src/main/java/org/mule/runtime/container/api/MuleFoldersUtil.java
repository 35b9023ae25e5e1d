// Stand-in for the host's container folders: the home folder comes from the 'mule.home' system property (else the
// working directory).
package org.mule.runtime.container.api;

import java.io.File;

public final class MuleFoldersUtil {

  private MuleFoldersUtil() {}

  public static File getMuleHomeFolder() {
    String home = System.getProperty("mule.home");
    return new File(home != null && !home.trim().isEmpty() ? home : System.getProperty("user.dir"));
  }
}
