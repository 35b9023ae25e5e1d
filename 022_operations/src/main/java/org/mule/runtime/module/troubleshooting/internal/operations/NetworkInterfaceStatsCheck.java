/*
 * Reads interface counters from /proc/net/dev through a pluggable LineSource, parses each line
 * into an InterfaceStats, drops the "lo" entry and wraps the outcome in a StatsResult. check
 * reports checked=false with a reason for a non-Linux platform, a read failure or an empty
 * interface list. render writes either one line per interface or a single "n/a" line carrying that
 * reason.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;

/// Reads per-interface rx/tx byte, packet, error and drop counters from `/proc/net/dev`, skipping the loopback
/// interface. Linux only.
final class NetworkInterfaceStatsCheck {

  static final Path PROC_NET_DEV = Path.of("/proc/net/dev");

  private NetworkInterfaceStatsCheck() {}

  static StatsResult check(LineSource lineSource) {
    return check(lineSource, NativeNetworkDiagnostics.isLinux());
  }

  /**
   * The platform flag is a parameter, so either branch can be driven directly; the one-argument
   * overload takes it from NativeNetworkDiagnostics.
   */
  static StatsResult check(LineSource lineSource, boolean isLinux) {
    if (!isLinux) {
      return new StatsResult(false, List.of(), "network interface statistics only supported on Linux");
    }
    final List<String> lines;
    try {
      lines = lineSource.readLines();
    } catch (Exception e) {
      return new StatsResult(false, List.of(), "could not read " + PROC_NET_DEV + ": " + RenderingUtils.reason(e));
    }
    final List<InterfaceStats> interfaces = new ArrayList<>();
    for (String line : lines) {
      InterfaceStats stats = parseLine(line);
      // Header lines and malformed lines come back from parseLine as null and are skipped.
      if (stats != null && !stats.interfaceName().equals("lo")) {
        interfaces.add(stats);
      }
    }
    if (interfaces.isEmpty()) {
      return new StatsResult(false, List.of(), "no non-loopback interfaces found in " + PROC_NET_DEV);
    }
    return new StatsResult(true, interfaces, null);
  }

  private static InterfaceStats parseLine(String line) {
    int colon = line.indexOf(':');
    if (colon < 0) {
      return null;
    }
    // The name is the trimmed text before the first colon, so "  eth0: 100 ..." yields "eth0".
    String name = line.substring(0, colon).trim();
    if (name.isEmpty()) {
      return null;
    }
    String[] fields = line.substring(colon + 1).trim().split("\\s+");
    // At least 16 counters must follow the colon; fields 0-3 are read as rx values and 8-11 as tx
    // values, while 4-7 and anything from 12 on are ignored.
    if (fields.length < 16) {
      return null;
    }
    try {
      long rxBytes = Long.parseLong(fields[0]);
      long rxPackets = Long.parseLong(fields[1]);
      long rxErrors = Long.parseLong(fields[2]);
      long rxDropped = Long.parseLong(fields[3]);
      long txBytes = Long.parseLong(fields[8]);
      long txPackets = Long.parseLong(fields[9]);
      long txErrors = Long.parseLong(fields[10]);
      long txDropped = Long.parseLong(fields[11]);
      return new InterfaceStats(name, rxBytes, rxPackets, rxErrors, rxDropped, txBytes, txPackets, txErrors, txDropped);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  static void render(Writer writer, StatsResult result) throws IOException {
    render(writer, result, new Indenter());
  }

  static void render(Writer writer, StatsResult result, Indenter indent) throws IOException {
    writer.write(indent + "Network interface statistics:" + System.lineSeparator());
    final Indenter fieldIndent = indent.child();
    // An unchecked result prints only its detail, which check always sets in those cases.
    if (!result.checked()) {
      writer.write(fieldIndent + "n/a (" + result.detail() + ")" + System.lineSeparator());
      return;
    }
    for (InterfaceStats stats : result.interfaces()) {
      writer.write(fieldIndent + "%s: rx=%d bytes/%d packets/%d errors/%d dropped tx=%d bytes/%d packets/%d errors/%d dropped"
          .formatted(stats.interfaceName(),
                     stats.rxBytes(),
                     stats.rxPackets(),
                     stats.rxErrors(),
                     stats.rxDropped(),
                     stats.txBytes(),
                     stats.txPackets(),
                     stats.txErrors(),
                     stats.txDropped())
          + System.lineSeparator());
    }
  }

  @FunctionalInterface
  interface LineSource {

    List<String> readLines() throws IOException;
  }

  static LineSource defaultLineSource() {
    // The file is read each time readLines runs, not when the source is created.
    return () -> Files.readAllLines(PROC_NET_DEV);
  }

  record StatsResult(boolean checked, List<InterfaceStats> interfaces, String detail) {
  }

  record InterfaceStats(String interfaceName, long rxBytes, long rxPackets, long rxErrors, long rxDropped,
                        long txBytes, long txPackets, long txErrors, long txDropped) {
  }
}
