package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.lang.System.lineSeparator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reachability helpers: a Linux-only path MTU estimate (via {@code ping} with the don't-fragment bit set) and a best-effort
 * traceroute. These shell out to command-line tools and therefore only run on Linux hosts where such tools are available; on any
 * other platform, or when a tool is missing, each helper degrades gracefully to a result that renders as {@code n/a}.
 */
final class NativeNetworkDiagnostics {

  private static final Logger LOGGER = LoggerFactory.getLogger(NativeNetworkDiagnostics.class);

  /**
   * Largest ICMP payload used to probe the no-fragment upper bound. 28 bytes of IP+ICMP headers add to this to make 1500, the
   * common Ethernet MTU.
   */
  private static final int MAX_PROBE_PAYLOAD_BYTES = 1472;
  /**
   * Smallest payload we accept as "at least this much gets through unfragmented": 548 payload + 28 IP/ICMP headers = 576 total.
   */
  private static final int MIN_PROBE_PAYLOAD_BYTES = 548;

  /** IP (20) + ICMP (8) headers that a ping echo payload sits on top of when sized for {@code ping -s}. */
  private static final int IP_ICMP_HEADER_BYTES = 28;

  private NativeNetworkDiagnostics() {}

  /** {@code true} when the operating system that hosts the Mule runtime is Linux. */
  static boolean isLinux() {
    // A missing os.name falls back to "", which reads as not Linux.
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
  }

  /**
   * Estimates the path MTU to {@code host} by running {@code ping} with the don't-fragment bit set, first at the largest and
   * smallest probe sizes and then binary searching in between. This overload checks {@link #isLinux()}; the 4-arg overload takes
   * the OS check as a parameter.
   *
   * <p>
   * {@code perPingTimeoutMillis} bounds each individual {@code ping} invocation (and is forwarded to the {@link ProcessRunner}
   * itself, in addition to being converted to a whole-seconds {@code -W} deadline for {@code ping}).
   */
  static PathMtuResult estimatePathMtu(String host, ProcessRunner runner, long perPingTimeoutMillis) {
    return estimatePathMtu(host, runner, perPingTimeoutMillis, isLinux());
  }

  static PathMtuResult estimatePathMtu(String host, ProcessRunner runner, long perPingTimeoutMillis, boolean isLinux) {
    if (!isLinux) {
      // checked=false makes renderPathMtu print "n/a" with this detail.
      return new PathMtuResult(false, null, "path MTU discovery only supported on Linux");
    }
    int low = MIN_PROBE_PAYLOAD_BYTES;
    int high = MAX_PROBE_PAYLOAD_BYTES;
    // Check the ceiling first so MTUs >= 1500 don't cost a full binary search.
    PingOutcome highOutcome = pingWithDfBit(host, high, runner, perPingTimeoutMillis);
    if (highOutcome == PingOutcome.UNAVAILABLE) {
      return new PathMtuResult(false, null, "no ping binary available");
    }
    // A reply at the ceiling is reported as exactly 1500 (1472 + 28), even if the real MTU is
    // larger.
    if (highOutcome == PingOutcome.REPLIED) {
      return new PathMtuResult(true, high + IP_ICMP_HEADER_BYTES,
                               "no fragmentation up to " + (high + IP_ICMP_HEADER_BYTES) + " bytes");
    }
    // Sanity-check the floor before binary searching. On a host that never answers ICMP echo at all, or
    // for a runner without ICMP echo privileges, no packet gets through regardless of size, so an explicit
    // hint is returned instead of a meaningless estimate.
    PingOutcome lowOutcome = pingWithDfBit(host, low, runner, perPingTimeoutMillis);
    if (lowOutcome == PingOutcome.UNAVAILABLE) {
      return new PathMtuResult(false, null, "no ping binary available");
    }
    // Both NO_REPLY and a runner that timed out end up here. The result stays checked with a null
    // size, so it renders as "unknown" rather than "n/a".
    if (lowOutcome != PingOutcome.REPLIED) {
      return new PathMtuResult(true, null,
                               "even the minimum probe size (" + (low + IP_ICMP_HEADER_BYTES)
                                   + " bytes) did not get through without fragmentation; the host may not respond to"
                                   + " ICMP, or this process may lack ICMP echo privileges (CAP_NET_RAW /"
                                   + " net.ipv4.ping_group_range)");
    }
    // Invariant: the payload at low got a reply and the one at high did not. The loop stops once
    // the gap is 8 bytes or less, so the result is a lower bound within 8 bytes. For example,
    // 548/1472 probes mid=1010 first, and about seven probes follow the two boundary pings.
    while (high - low > 8) {
      int mid = (low + high) / 2;
      if (pingWithDfBit(host, mid, runner, perPingTimeoutMillis) == PingOutcome.REPLIED) {
        low = mid;
      } else {
        high = mid;
      }
    }
    // The floor always replied, so this value is at least 576 bytes.
    return new PathMtuResult(true, low + IP_ICMP_HEADER_BYTES, "estimated via don't-fragment ping sweep");
  }

  private enum PingOutcome {
    REPLIED, NO_REPLY, UNAVAILABLE
  }

  private static PingOutcome pingWithDfBit(String host, int payloadBytes, ProcessRunner runner, long timeoutMillis) {
    try {
      // -W takes whole seconds; round up so a sub-second caller timeout still gives -W a non-zero value.
      int timeoutSeconds = Math.max(1, (int) ((timeoutMillis + 999) / 1000));
      ProcessRunResult result = runner.run(Arrays.asList("ping", "-M", "do", "-s", String.valueOf(payloadBytes), "-c", "1",
                                                        "-W", String.valueOf(timeoutSeconds), host),
                                           timeoutMillis);
      return result.completed() && result.exitCode() == 0 ? PingOutcome.REPLIED : PingOutcome.NO_REPLY;
    } catch (IOException couldNotStart) {
      LOGGER.debug("Don't-fragment ping at payload size {} could not be started for {}", payloadBytes, host, couldNotStart);
      return PingOutcome.UNAVAILABLE;
    } catch (Exception unexpected) {
      // Any other failure is treated as "no reply, continue probing".
      LOGGER.debug("Don't-fragment ping at payload size {} failed for {}", payloadBytes, host, unexpected);
      return PingOutcome.NO_REPLY;
    }
  }

  static void renderPathMtu(Writer writer, PathMtuResult result) throws IOException {
    renderPathMtu(writer, result, new Indenter());
  }

  static void renderPathMtu(Writer writer, PathMtuResult result, Indenter indent) throws IOException {
    if (!result.checked()) {
      writer.write(indent + "pathMtu: n/a (" + result.detail() + ")" + lineSeparator());
      return;
    }
    String mtu = result.estimatedPathMtuBytes() != null ? result.estimatedPathMtuBytes() + " bytes" : "unknown";
    writer.write(indent + "pathMtu: " + mtu + " (" + result.detail() + ")" + lineSeparator());
  }

  /**
   * Runs a best-effort traceroute to {@code host}:{@code port}, preferring a TCP-based tool and falling back to an ICMP one,
   * degrading gracefully when nothing suitable is available. Like {@link #estimatePathMtu}, the 5-arg overload takes the OS check
   * as a parameter.
   *
   * <p>
   * {@code timeoutMillis} is applied to each attempted tool/method.
   */
  static TracerouteResult traceroute(String host, int port, ProcessRunner runner, long timeoutMillis) {
    return traceroute(host, port, runner, timeoutMillis, isLinux());
  }

  static TracerouteResult traceroute(String host, int port, ProcessRunner runner, long timeoutMillis, boolean isLinux) {
    if (!isLinux) {
      return new TracerouteResult(false, null, Collections.emptyList(), "traceroute only supported on Linux");
    }
    // The order sets preference: tcptraceroute, then traceroute -T, then ICMP. A null result means
    // try the next one. Each attempt gets the full timeoutMillis, so the worst case is about three
    // timeouts plus the drain waits.
    TracerouteResult result = tryTraceroute("tcp", Arrays.asList("tcptraceroute", host, String.valueOf(port)), runner,
                                            timeoutMillis);
    if (result == null) {
      result = tryTraceroute("tcp", Arrays.asList("traceroute", "-T", "-p", String.valueOf(port), host), runner, timeoutMillis);
    }
    if (result == null) {
      result = tryTraceroute("icmp", Arrays.asList("traceroute", "-I", host), runner, timeoutMillis);
    }
    if (result == null) {
      result = new TracerouteResult(false, null, Collections.emptyList(),
                                    "no traceroute binary available (tried tcptraceroute, traceroute -T, traceroute -I)");
    }
    return result;
  }

  private static TracerouteResult tryTraceroute(String method, List<String> command, ProcessRunner runner, long timeoutMillis) {
    try {
      ProcessRunResult result = runner.run(command, timeoutMillis);
      // A tool that runs but exits non-zero or times out is treated the same as a missing binary.
      // Its output is discarded.
      if (!result.completed() || result.exitCode() != 0) {
        return null;
      }
      return new TracerouteResult(true, method, splitLines(result.output()), null);
    } catch (Exception notAvailable) {
      // Any failure just means "try the next method", never "abort traceroute()".
      LOGGER.debug("{} traceroute via '{}' was not available or failed", method, command.get(0), notAvailable);
      return null;
    }
  }

  static void renderTraceroute(Writer writer, TracerouteResult result) throws IOException {
    renderTraceroute(writer, result, new Indenter());
  }

  static void renderTraceroute(Writer writer, TracerouteResult result, Indenter indent) throws IOException {
    writer.write(indent + "traceroute:" + lineSeparator());
    Indenter hopIndent = indent.child();
    if (!result.attempted()) {
      writer.write(hopIndent + "n/a (" + result.detail() + ")" + lineSeparator());
      return;
    }
    writer.write(hopIndent + "method=" + result.method() + lineSeparator());
    for (String hop : result.hops()) {
      writer.write(hopIndent + hop + lineSeparator());
    }
  }

  private static List<String> splitLines(String output) {
    List<String> lines = new ArrayList<>();
    // runProcess always joins lines with '\n'. trim() also strips stray '\r' and indentation, and
    // blank lines are dropped.
    for (String line : output.split("\n")) {
      if (!line.trim().isEmpty()) {
        lines.add(line.trim());
      }
    }
    return lines;
  }

  /**
   * The outcome of running a command-line probe to completion or being stopped for exceeding its time budget.
   */
  static final class ProcessRunResult {

    private final boolean completed;
    private final int exitCode;
    private final String output;

    ProcessRunResult(boolean completed, int exitCode, String output) {
      this.completed = completed;
      this.exitCode = exitCode;
      this.output = output;
    }

    boolean completed() {
      return completed;
    }

    int exitCode() {
      return exitCode;
    }

    String output() {
      return output;
    }
  }

  /**
   * Runs a command-line probe with a hard time budget so a hanging {@code ping}/{@code traceroute} can't stall diagnostics.
   */
  @FunctionalInterface
  interface ProcessRunner {

    ProcessRunResult run(List<String> command, long timeoutMillis) throws IOException;
  }

  /**
   * A {@link ProcessRunner} that kills the probe process if it exceeds its budget and returns whatever output was captured.
   *
   * <p>
   * The process output is drained on an I/O scheduler obtained from {@code schedulerService.ioScheduler()}, which is stopped once
   * the call finishes.
   */
  static ProcessRunner defaultProcessRunner(SchedulerService schedulerService) {
    return (command, timeoutMillis) -> runProcess(command, timeoutMillis, schedulerService);
  }

  private static ProcessRunResult runProcess(List<String> command, long timeoutMillis, SchedulerService schedulerService)
      throws IOException {
    if (schedulerService == null) {
      LOGGER.error("Cannot run native diagnostics command '{}': no SchedulerService has been wired in", command.get(0));
      throw new IOException("no SchedulerService available to run native diagnostics command '" + command.get(0) + "'");
    }
    // The I/O scheduler is used because draining the probe's output blocks on external, network-paced work.
    Scheduler ioScheduler = schedulerService.ioScheduler();
    if (ioScheduler == null) {
      LOGGER.error("Cannot run native diagnostics command '{}': SchedulerService returned no I/O scheduler", command.get(0));
      throw new IOException("no I/O scheduler available to run native diagnostics command '" + command.get(0) + "'");
    }

    // Merging stderr into stdout lets a single drain task read everything. It also keeps the child
    // from blocking on an unread error pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    StringBuilder output = new StringBuilder();
    // The drain task finishes when the pipe hits EOF; destroyForcibly() below makes sure that happens on timeout.
    Runnable drainTask = () -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          output.append(line).append('\n');
        }
      } catch (IOException ignored) {
        // pipe closed after destroy; keep what we have
      }
    };
    Future<?> drainTaskFuture = ioScheduler.submit(drainTask);
    boolean completed;
    // Backstop in case the command does not honour its own deadline.
    try {
      completed = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restore the interrupt flag and treat the run as timed out, so the process is killed below.
      Thread.currentThread().interrupt();
      completed = false;
    }
    if (!completed) {
      process.destroyForcibly();
    }
    try {
      // Give the drain task a bounded chance to flush what it already read; the scheduler is stopped in finally.
      drainTaskFuture.get(1000L, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException | TimeoutException e) {
      LOGGER.debug("Drain task did not complete for command '{}'", command.get(0), e);
    } finally {
      // Each call obtains its own I/O scheduler and stops it here on every path.
      ioScheduler.stop();
    }
    // exitValue() is only valid after the process has exited, so a timed-out run reports -1
    // instead.
    return new ProcessRunResult(completed, completed ? process.exitValue() : -1, output.toString());
  }

  /** Result of a path MTU estimate; {@code estimatedPathMtuBytes} is {@code null} when it could not be determined. */
  static final class PathMtuResult {

    private final boolean checked;
    private final Integer estimatedPathMtuBytes;
    private final String detail;

    PathMtuResult(boolean checked, Integer estimatedPathMtuBytes, String detail) {
      this.checked = checked;
      this.estimatedPathMtuBytes = estimatedPathMtuBytes;
      this.detail = detail;
    }

    boolean checked() {
      return checked;
    }

    Integer estimatedPathMtuBytes() {
      return estimatedPathMtuBytes;
    }

    String detail() {
      return detail;
    }
  }

  /** Result of a traceroute attempt; {@code hops} is empty when no traceroute tool could be run. */
  static final class TracerouteResult {

    private final boolean attempted;
    private final String method;
    private final List<String> hops;
    private final String detail;

    TracerouteResult(boolean attempted, String method, List<String> hops, String detail) {
      this.attempted = attempted;
      this.method = method;
      // Copies the list, so hops must be non-null. An empty list is what the unavailable paths
      // pass.
      this.hops = new ArrayList<>(hops);
      this.detail = detail;
    }

    boolean attempted() {
      return attempted;
    }

    String method() {
      return method;
    }

    List<String> hops() {
      return hops;
    }

    String detail() {
      return detail;
    }
  }
}
