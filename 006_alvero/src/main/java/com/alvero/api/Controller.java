package com.alvero.api;

import com.alvero.Constants;

import java.lang.reflect.Field;

/**
 * Client for a profiled application. Every command goes through a ControllerImpl bound to one host
 * and port, chosen at construction.
 */
public final class Controller {
  private final ControllerImpl myImpl;
  /**
   * Filter patterns are separated by newlines, in the format described for startCPUProfiling.
   */
  public static final String DEFAULT_FILTERS =
      "com.sun.*\n" +
      "java.*\n" +
      "javax.*\n" +
      "sun.*\n" +
      "jrockit.*"
      ;
  private static final String CMD_PRINT_STATUS = "print-current-status";
  private static final String CMD_CAPTURE_PERFORMANCE_SNAPSHOT = "capture-performance-snapshot";
  private static final String CMD_CAPTURE_MEMORY_SNAPSHOT = "capture-memory-snapshot";
  private static final String CMD_START_CPU_SAMPLING = "start-cpu-sampling";
  private static final String CMD_START_CPU_SAMPLING_NO_J2EE = "start-cpu-sampling-noj2ee";
  private static final String CMD_STOP_CPU_PROFILING = "stop-cpu-profiling";
  private static final String CMD_START_ALLOC_ALL = "start-alloc-recording-all";
  private static final String CMD_START_ALLOC_ADAPTIVE = "start-alloc-recording-adaptive";
  private static final String CMD_STOP_ALLOC = "stop-alloc-recording";
  private static final String CMD_START_MONITOR_PROFILING = "start-monitor-profiling";
  private static final String CMD_STOP_MONITOR_PROFILING = "stop-monitor-profiling";

  /**
   * Creates controller to profiled application running on host localhost.
   * The port number is taken from profiled application automatically.
   * @throws Exception if there is an error connecting to profiled
   * application or application is not run with profiling agent
   */
  public Controller() throws Exception {
    // The port is read from the running agent in this same JVM, so this constructor works only
    // inside a profiled process.
    this("localhost", getUsedPort());
  }

  /**
   * Creates controller to profiled application running on specified host.
   * @param host application host
   * @param port port number of profiled application
   * @throws Exception if there is an error connecting to profiled application
   */
  public Controller(String host, int port) throws Exception {
    // The JDK check runs before the connection is made, so an unsupported runtime fails without
    // any network activity.
    checkJdk();
    myImpl = new ControllerImpl(host, port);
  }

  /**
   * Gets host of profiled application
   */
  public String getHost() {
    return myImpl.getHost();
  }

  /**
   * Gets port number of profiled application
   */
  public int getPort() {
    return myImpl.getPort();
  }

  /**
   * The port is found by reflection, so this class does not need the agent at compile time. Any
   * failure, whether the class is absent, the field is missing, access is denied or the value is
   * null, becomes -1 and is reported as the agent not being present.
   */
  static int getUsedPort() throws Exception {
    int port;
    try {
      ClassLoader classLoader = ClassLoader.getSystemClassLoader();
      Class cl = classLoader.loadClass("com.alvero.runtime.Core");
      Field f = cl.getDeclaredField("ourPort");
      // The field is static, so the instance argument is null.
      port = (Integer) f.get(null); // static field
    } catch (Throwable e) {
      port = -1;    
    }
    if (port == -1) {
      throw new Exception("To profile application, you should run it with the profiler agent");
    }
    return port;
  }

  /**
   * Generates snapshot with specified snapshot flags.
   * @return full path to generated snapshot
   * @throws Exception if some error occurs
   */
  public String captureSnapshot(long snapshotFlags) throws Exception {
    checkJdk();
    // Only three masks are accepted: 0 for a performance snapshot, 1 for SNAPSHOT_WITH_HEAP, and
    // 17 for SNAPSHOT_WITH_HEAP | SNAPSHOT_HPROF. Every other combination is rejected before
    // contacting the agent.
    if (snapshotFlags != 0L && snapshotFlags != 1L
      && snapshotFlags != 17L) {
      throw new IllegalArgumentException(
          "illegal snapshotFlags value " + snapshotFlags + "; should be one of ProfilingModes.SNAPSHOT_xxx");
    }
    return myImpl.captureSnapshot(snapshotFlags, null);
  }

  /**
   * Generates memory snapshot. Equivalent to {@link #captureSnapshot(long)} with
   * the heap snapshot flag.
   * @return full path to generated snapshot
   * @throws Exception if some error occurs
   */ 
  public String captureMemorySnapshot() throws Exception {
    return captureSnapshot(Constants.SNAPSHOT_WITH_HEAP);
  }

  /**
   * Starts allocation recording with specified settings.
   * @throws Exception if some error occurs
   */
  public void startAllocationRecording(long mode) throws Exception {
    // The mode is passed through unchecked. Validation, if any, happens behind myImpl.
    myImpl.startAllocationRecording(mode);
  }

  /**
   * Stops allocation recording.
   * @throws Exception if some error occurs
   */
  public void stopAllocationRecording() throws Exception {
    myImpl.stopAllocationRecording();
  }

  /**
   * Starts CPU profiling with given settings.
   * @param mode profiling flags
   * @param filters collection of filters separated by line-ending character set.
   * The filters have a form like {@code com.mycompany.*}
   * @throws Exception if some error occurs
   */
  public void startCPUProfiling(long mode, String filters) throws Exception {
    // The filters text is passed as-is. main passes an empty string.
    myImpl.startCPUProfiling(mode, filters);
  }

  /**
   * Stops CPU profiling
   * @throws Exception if some error occurs
   * @see #startCPUProfiling(long, String)
   */
  public void stopCPUProfiling() throws Exception {
    myImpl.stopCPUProfiling();
  }

  /**
   * Starts monitor profiling
   * @throws Exception if some error occurs
   */
  public void startMonitorProfiling() throws Exception {
    myImpl.startMonitorProfiling();
  }

  /**
   * Stops monitor profiling
   * @throws Exception if some error occurs
   */
  public void stopMonitorProfiling() throws Exception {
    myImpl.stopMonitorProfiling();
  }

  /**
   * Marks current generation in snapshot as new state.
   * @param description description for the new state
   */
  public void advanceGeneration(String description) {
    // A null description is sent as an empty string, so the call below never receives null.
    myImpl.markMemory(2, description == null ? "" : description);
  }

  /**
   * Forces GC of target JVM and returns GC statistics
   * @return GC statistics
   * @throws Exception if some error occurs
   */
  public long[] forceGC() throws Exception {
    return myImpl.forceGC();
  }

  /**
   * Gets current status of allocation recording, CPU profiling and monitor profiling
   * as a bit mask.
   * @throws Exception if some error occurs
   */  
  public long getStatus() throws Exception {
    return myImpl.getStatus();
  }

  static void checkJdk() {
    // This is a lexicographic string comparison against "1.4". For example, "1.3.1" is rejected
    // and "1.4.2" or "1.6.0" pass.
    if (Constants.JAVA_VERSION.compareTo("1.4") < 0) {
      throw new RuntimeException("AlveRo Java Profiler API requires Java 1.4 or newer");
    }
  }


  private static void printHelp() {
    System.out.println("AlveRo Java Profiler 7.0.10 command line tools\n" +
        "\n" +
        "Usage: java -cp yjp-controller-api-redist.jar com.alvero.api.Controller <command> <host> <port>\n" +
        "\n" +
        "where <command> is one of:\n" +
        "\n" +
        "print-current-status\n" +
        "capture-memory-snapshot\n" +
        "capture-performance-snapshot\n" +
        "start-cpu-sampling\n" +
        "start-cpu-sampling-noj2ee\n" +
        "stop-cpu-profiling\n" +
        "start-alloc-recording-all\n" +
        "start-alloc-recording-adaptive\n" +
        "stop-alloc-recording\n" +
        "start-monitor-profiling\n" +
        "stop-monitor-profiling\n" +
        "\n" +
        "Example: java -cp yjp-controller-api-redist.jar com.alvero.api.Controller capture-memory-snapshot localhost 10001\n" +
        "");
  }

  /**
   * Command-line entry point. Exactly three arguments are required; any other count prints help
   * and exits normally.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      printHelp();
      return;
    }

    // The command is lowercased, so command names match case-insensitively. The host and port are
    // used as given.
    String command = args[0].toLowerCase();
    String host = args[1];
    String portStr = args[2];
    int port;
    try {
      // A non-numeric port prints an error plus help and returns instead of throwing. An
      // out-of-range number is passed on to the connection.
      port = Integer.parseInt(portStr);
    } catch (Exception e) {
      System.out.println("Error: invalid port number specified: " + portStr);
      printHelp();
      return;
    }
    // Each branch opens its own connection and returns after one action. Connection and agent
    // errors propagate out of main as exceptions.
    if (CMD_CAPTURE_MEMORY_SNAPSHOT.equals(command)) {
      Controller c = new Controller(host, port);
      String path = c.captureSnapshot(Constants.SNAPSHOT_WITH_HEAP);
      System.out.println("Snapshot captured: " + path);
      return;
    }
    if (CMD_CAPTURE_PERFORMANCE_SNAPSHOT.equals(command)) {
      Controller c = new Controller(host, port);
      // 0L requests a performance snapshot with no heap flag.
      String path = c.captureSnapshot(0L);
      System.out.println("Snapshot captured: " + path);
      return;
    }
    if (CMD_START_CPU_SAMPLING.equals(command)) {
      Controller c = new Controller(host, port);
      c.startCPUProfiling(36L, "");
      System.out.println("CPU sampling started");
      return;
    }
    if (CMD_START_CPU_SAMPLING_NO_J2EE.equals(command)) {
      Controller c = new Controller(host, port);
      c.startCPUProfiling(4L, "");
      System.out.println("CPU sampling started");
      return;
    }
    if (CMD_STOP_CPU_PROFILING.equals(command)) {
      Controller c = new Controller(host, port);
      c.stopCPUProfiling();
      System.out.println("CPU profiling stopped");
      return;
    }
    if (CMD_START_ALLOC_ALL.equals(command)) {
      Controller c = new Controller(host, port);
      c.startAllocationRecording(2L);
      System.out.println("Allocation recording started");
      return;
    }
    if (CMD_START_ALLOC_ADAPTIVE.equals(command)) {
      Controller c = new Controller(host, port);
      c.startAllocationRecording(66L);
      System.out.println("Allocation recording started");
      return;
    }
    if (CMD_STOP_ALLOC.equals(command)) {
      Controller c = new Controller(host, port);
      c.stopAllocationRecording();
      System.out.println("Allocation recording stopped");
      return;
    }
    if (CMD_START_MONITOR_PROFILING.equals(command)) {
      Controller c = new Controller(host, port);
      c.startMonitorProfiling();
      System.out.println("Monitor profiling started");
      return;
    }
    if (CMD_STOP_MONITOR_PROFILING.equals(command)) {
      Controller c = new Controller(host, port);
      c.stopMonitorProfiling();
      System.out.println("Monitor profiling stopped");
      return;
    }
    if (CMD_PRINT_STATUS.equals(command)) {
      Controller c = new Controller(host, port);
      long status = c.getStatus();
      // The "adaptive" test runs first and needs both bits of 0x42, so a status with only bit 2 set
      // (all objects) falls through to the next test.
      if ((status & 0x42L) == 0x42L) {
        System.out.println("Allocation recording is on (adaptive)");
      } else if ((status & 2L) != 0) {
        System.out.println("Allocation recording is on (all objects)");
      } else {
        System.out.println("Allocation recording is off");
      }
      // Both bits 4 and 8 must be set to report tracing. Bit 4 alone reports sampling.
      if ((status & 0xcL)
          == 12L) {
        System.out.println("CPU profiling is on (tracing)");
      } else if ((status & 4L) != 0) {
        System.out.println("CPU profiling is on (sampling)");
      } else {
        System.out.println("CPU profiling is off");
      }
      if ((status & 0x80L) != 0) {
        System.out.println("Monitor profiling is on");
      } else {
        System.out.println("Monitor profiling is off");
      }
      return;
    }

    // An unknown command falls through to help without any connection being made.
    printHelp();
  }
}
