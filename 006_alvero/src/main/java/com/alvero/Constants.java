/*
 * Holds fixed settings that are read once, when the class is first loaded: on/off switches from
 * system properties, file locations under the user's home directory, OS and Java version tests,
 * names of properties to query, protocol numbers, and bit flags for snapshots and markers. System
 * properties are sampled only at class initialization, so changing them later has no effect on
 * these values. The two static blocks run in the order they appear, and each one falls back to a
 * default if parsing throws. The snapshot and marker flags are separate powers of two, so callers
 * combine them with bitwise OR.
 */
package com.alvero;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Constants {
  // environment
  public static final boolean IS_DOT_NET = "true".equals(System.getProperty("alvero.dot.net", ""));
  public static final boolean IS_EAP = "true".equals(System.getProperty("alvero.eap", ""));

  // snapshot format
  public static final String SNAPSHOT_FILE_EXTENSION = ".snapshot";
  /**
   * Each extension includes its leading dot, so it can be added straight onto a base file name.
   */
  public static final String HPROF_SNAPSHOT_FILE_EXTENSION = ".hprof";
  public static final String MEMORY_SNAPSHOT_FILE_EXTENSION = ".memory";
  public static final String CPU_SNAPSHOT_FILE_EXTENSION = ".cpu";

  // snapshot location
  public static final File USER_HOME = new File(System.getProperty("user.home"));
  /**
   * Built from user.home, so with a home of /home/a this is /home/a/Snapshots.
   */
  public static final File SNAPSHOTS_DIR = new File(USER_HOME, "Snapshots");

  // system home and directories
  public static final File SYSTEM_HOME = new File(USER_HOME, ".yjp");
  public static final String LICENSE_FILE_EXTENSION = ".license";
  /**
   * Combines the system home, a base name and the extension: with a home of /home/a this resolves
   * to /home/a/.yjp/yjp.license.
   */
  public static final File LICENSE_FILE = new File(SYSTEM_HOME, "yjp" + LICENSE_FILE_EXTENSION);
  public static final File CONFIG_DIR = new File(SYSTEM_HOME, "config");
  /**
   * Sits inside CONFIG_DIR, for example /home/a/.yjp/config/.filters.
   */
  public static final File FILTERS_FOR_AGENT_FILE = new File(CONFIG_DIR, ".filters");

  // common OS-related stuff
  public static final String OS = System.getProperty("os.name");
  /**
   * os.name is lowercased before each prefix test, so "Windows XP" matches. Because the four
   * prefixes differ, at most one of these flags is true.
   */
  public static final boolean OS_WINDOWS = OS.toLowerCase().startsWith("windows");
  public static final boolean OS_LINUX = OS.toLowerCase().startsWith("linux");
  public static final boolean OS_SOLARIS = OS.toLowerCase().startsWith("sunos");
  public static final boolean OS_MAC = OS.toLowerCase().startsWith("mac os x");

  // common Java-related stuff
  public static final String JAVA_VERSION = System.getProperty("java.version");
  /**
   * These are prefix matches, so "1.5.0_22" sets the 1.5 flag, while a version such as "1.8.0"
   * sets none of the three.
   */
  public static final boolean JAVA_VERSION_1_5_X = JAVA_VERSION.startsWith("1.5");
  public static final boolean JAVA_VERSION_1_6_X = JAVA_VERSION.startsWith("1.6");
  public static final boolean JAVA_VERSION_1_7_X = JAVA_VERSION.startsWith("1.7");

  //the correct line separator (depends on OS)
  public final static String LINE_SEPARATOR = System.getProperty("line.separator", OS_WINDOWS ? "\r\n" : "\n");

  // common JVM properties
  public static final String PROP_JAVA_VERSION = "java.version";
  public static final String PROP_JAVA_VENDOR = "java.vendor";
  public static final String PROP_DOT_NET_VERSION = "dotnet.version";
  public static final String PROP_AGENT_VERSION = "yjp.agent.version";

  // application texts
  public static final String APP_FULL_NAME = "AlveRo Java Profiler 7.0.10";
  public static final String APP_SHORT_NAME = "AlveRo Java Profiler";
  public static final String MESSAGE_DLG_TITLE = APP_FULL_NAME;
  public static final String ERROR_DLG_TITLE = "Error - " + APP_FULL_NAME;
  public static final String INTERNAL_ERROR_DLG_TITLE = "Internal Error - " + APP_FULL_NAME;

  // default agent ports
  public static final int[] DEFAULT_PORTS = new int[] {10001,10002,10003,10004,10005,10006,10007,10008,10009,10010};

  // build number for UI version
  public static int BUILD_NUMBER;

  static {
    try {
      // A failed parse leaves the build number as 0.
      BUILD_NUMBER = Integer.parseInt("2132");
    } catch (Exception e) {
      BUILD_NUMBER = 0;
    }
  }

  // build time stamp for UI version
  public static Date BUILD_TIME_STAMP;

  static {
    try {
      // The pattern uses kk, hours numbered 1 to 24, rather than HH. If parsing throws, the stamp
      // falls back to the epoch.
      BUILD_TIME_STAMP = new SimpleDateFormat("yyyyMMddkkmm").parse("200801282042");
    } catch (Exception e) {
      BUILD_TIME_STAMP = new Date(0);
    }
  }

  //whether to make additional integrity checks (which slow down system)
  public static final boolean PARANOIC_CHECKS_ENABLED
    = "true".equals(System.getProperty("alvero.paranoic.checks", ""));


  // JVM properties

  public static final String PROP_JVM_NAME = "java.vm.name";

  public static final String PROP_JVM_VERSION = "java.vm.version";

  public static final String PROP_JVM_VENDOR = "java.vm.vendor";

  public static final String PROP_JVM_INPUT_ARGUMENTS = "yjp.input.arguments";

  public static final String PROP_JVM_CLASS_PATH = "java.class.path";

  public static final String PROP_JVM_LIBRARY_PATH = "java.library.path";

  public static final String PROP_JVM_BOOT_CLASS_PATH = "yjp.boot.class.path";


  // CLR properties

  public static final String PROP_CLR_VERSION = "yjp.clr.version";

  public static final String PROP_CLR_COMMAND_LINE = "yjp.clr.command.line";


  // common properties

  public static final String PROP_OS_NAME = "os.name";

  public static final String PROP_OS_ARCH = "os.arch";

  public static final String PROP_OS_VERSION = "os.version";

  public static final String PROP_START_TIME = "yjp.vm.starttime";

  public static final String PROP_COLLECTOR_NAME_PREFIX = "collector.name.";


  public static final int AGENT_PROTOCOL_VERSION = 20070719;

  public static final int UI_PROTOCOL_VERSION = 20071015;

  
  // snapshot flags
  public static final long SNAPSHOT_WITH_HEAP = 1L;
  /**
   * For example, SNAPSHOT_WITH_HEAP | SNAPSHOT_HPROF is 1 | 16 = 17.
   */
  public static final long SNAPSHOT_WITH_PRIMITIVES = 2L;
  public static final long SNAPSHOT_CLR_2_0 = 4L;
  public static final long SNAPSHOT_WITH_COUNTS = 8L;
  public static final long SNAPSHOT_HPROF = 16L;
  public static final long SNAPSHOT_CAUSE_SHUTDOWN = 32L;
  public static final long SNAPSHOT_CAUSE_PERIODIC = 64L;
  public static final long SNAPSHOT_CAUSE_LOW_MEMORY = 128L;
  public static final long SNAPSHOT_CAUSE_OOME = 256L;
  public static final long SNAPSHOT_OIDS_ARE_INDICES = 512L;
  public static final long SNAPSHOT_CLR_1_1 = 1024L;


  // marker types

  public static final int MARKER_TYPE_BIT_JAVA = 0x1;
  /**
   * The marker bits also combine: a marker that is both Java and CLR is 0x1 | 0x2 = 0x3.
   */
  public static final int MARKER_TYPE_BIT_CLR = 0x2;
  public static final int MARKER_TYPE_BIT_IIS = 0x4;


  // should wall time counters be used when profiling CPU performance
  public static final int METHOD_USE_WALL_TIME_BIT = 0x4;
}
