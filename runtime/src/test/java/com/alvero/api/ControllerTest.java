package com.alvero.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.runtime.Core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTest {

  @TempDir
  Path snapshots;

  private Core agent;

  @BeforeEach
  void startAgent() throws Exception {
    agent = Core.start(0, snapshots.toFile());
  }

  @AfterEach
  void stopAgent() throws Exception {
    agent.stop();
  }

  private String run(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      Controller.main(args);
    } finally {
      System.setOut(old);
    }
    return buf.toString().replace("\r", "");
  }

  private String cmd(String command) throws Exception {
    return run(command, "localhost", String.valueOf(agent.getPort()));
  }

  private String status() throws Exception {
    return cmd("print-current-status");
  }

  @Test
  void snapshotsAreWrittenAndTheirPathsPrinted() throws Exception {
    String out = cmd("capture-memory-snapshot");
    assertTrue(out.startsWith("Snapshot captured: "), out);
    File memory = new File(out.substring("Snapshot captured: ".length()).trim());
    assertTrue(Files.readAllLines(memory.toPath()).contains("flags=1"));
    assertTrue(Files.readString(memory.toPath()).contains("heapUsed="));

    out = cmd("CAPTURE-PERFORMANCE-SNAPSHOT");
    File perf = new File(out.substring("Snapshot captured: ".length()).trim());
    assertEquals(snapshots.toFile(), perf.getParentFile());
    assertTrue(Files.readAllLines(perf.toPath()).contains("flags=0"));

    Controller c = new Controller("localhost", agent.getPort());
    assertThrows(IllegalArgumentException.class, () -> c.captureSnapshot(2L));
  }

  @Test
  void cpuSamplingStartsAndStops() throws Exception {
    assertEquals("CPU sampling started\n", cmd("start-cpu-sampling"));
    assertTrue(status().contains("CPU profiling is on (sampling)"));
    assertEquals("CPU profiling stopped\n", cmd("stop-cpu-profiling"));
    assertTrue(status().contains("CPU profiling is off"));
    cmd("start-cpu-sampling-noj2ee");
    assertTrue(status().contains("CPU profiling is on (sampling)"));
    new Controller("localhost", agent.getPort()).startCPUProfiling(12L, Controller.DEFAULT_FILTERS);
    assertTrue(status().contains("CPU profiling is on (tracing)"));
  }

  @Test
  void allocationRecordingModesAreToldApart() throws Exception {
    assertEquals("Allocation recording started\n", cmd("start-alloc-recording-all"));
    assertTrue(status().contains("Allocation recording is on (all objects)"), status());
    cmd("start-alloc-recording-adaptive");
    assertTrue(status().contains("Allocation recording is on (adaptive)"));
    assertEquals("Allocation recording stopped\n", cmd("stop-alloc-recording"));
    assertTrue(status().contains("Allocation recording is off"));
  }

  @Test
  void monitorProfilingStartsAndStops() throws Exception {
    assertEquals("Monitor profiling started\n", cmd("start-monitor-profiling"));
    assertTrue(status().contains("Monitor profiling is on"));
    assertEquals("Monitor profiling stopped\n", cmd("stop-monitor-profiling"));
    assertTrue(status().contains("Monitor profiling is off"));
  }

  @Test
  void statusAndApiOfTheAgentInThisJvm() throws Exception {
    assertEquals("Allocation recording is off\nCPU profiling is off\nMonitor profiling is off\n", status());
    Controller c = new Controller();
    assertEquals(agent.getPort(), c.getPort());
    c.startMonitorProfiling();
    assertEquals(0x80L, c.getStatus());
    c.advanceGeneration(null);
    assertEquals(2, c.forceGC().length);
  }

  @Test
  void argumentErrorsPrintHelp() throws Exception {
    assertTrue(run("print-current-status", "localhost").startsWith("AlveRo Java Profiler"));
    assertTrue(cmd("no-such-command").startsWith("AlveRo Java Profiler"));
    String out = run("print-current-status", "localhost", "port");
    assertTrue(out.startsWith("Error: invalid port number specified: port\nAlveRo Java Profiler"), out);
  }

  @Test
  void noAgentListening() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    assertThrows(ConnectException.class, () -> run("print-current-status", "localhost", String.valueOf(port)));
    agent.stop();
    Exception e = assertThrows(Exception.class, Controller::new);
    assertEquals("To profile application, you should run it with the profiler agent", e.getMessage());
  }
}
