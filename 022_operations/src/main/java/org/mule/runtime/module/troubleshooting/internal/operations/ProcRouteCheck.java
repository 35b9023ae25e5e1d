/*
 * Checks whether the Linux IPv4 routing table has a route to a target address and writes the
 * outcome as one report line. check screens the platform and target, reads lines from a supplied
 * LineSource (defaultLineSource reads /proc/net/route), and parses each line into a RouteEntry
 * whose addresses are in big-endian int form. It then keeps the longest-prefix match. The result
 * records whether the check ran, whether a route was found, and a detail string, which render
 * prints with "n/a" when the check did not run.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;

/**
 * Linux-only routing check backed by {@code /proc/net/route}. This is a kernel view, NOT a {@code sh}/{@code ProcessBuilder} shellout.
 */
final class ProcRouteCheck {

  static final Path PROC_NET_ROUTE = Paths.get("/proc/net/route");

  /** Result of the route check. */
  static final class RouteCheckResult {

    /**
     * False when the check could not run (not Linux, IPv6 target, unparsable IP or read failure);
     * routeExists is then also false.
     */
    private final boolean checked;
    private final boolean routeExists;
    private final String detail;

    RouteCheckResult(boolean checked, boolean routeExists, String detail) {
      this.checked = checked;
      this.routeExists = routeExists;
      this.detail = detail;
    }

    boolean checked() {
      return checked;
    }

    boolean routeExists() {
      return routeExists;
    }

    String detail() {
      return detail;
    }
  }

  /** One IPv4 routing-table entry, with addresses decoded from little-endian hex to int. */
  private static final class RouteEntry {

    private final String iface;
    private final int destBits;
    private final int gatewayBits;
    private final int maskBits;

    RouteEntry(String iface, int destBits, int gatewayBits, int maskBits) {
      this.iface = iface;
      this.destBits = destBits;
      this.gatewayBits = gatewayBits;
      this.maskBits = maskBits;
    }

    String iface() {
      return iface;
    }

    int destBits() {
      return destBits;
    }

    int gatewayBits() {
      return gatewayBits;
    }

    int maskBits() {
      return maskBits;
    }
  }

  private ProcRouteCheck() {}

  static RouteCheckResult check(NetworkInterfaceStatsCheck.LineSource lineSource, String targetIp) {
    return check(lineSource, targetIp, NativeNetworkDiagnostics.isLinux());
  }

  /**
   * The platform decision comes in as a parameter; the two-argument overload passes the detected
   * platform.
   */
  static RouteCheckResult check(NetworkInterfaceStatsCheck.LineSource lineSource, String targetIp, boolean isLinux) {
    if (!isLinux) {
      return new RouteCheckResult(false, false, "route check only supported on Linux");
    }
    // /proc/net/route is IPv4-only. Refuse IPv6 up-front rather than failing obscurely.
    if (targetIp.contains(":")) {
      return new RouteCheckResult(false, false,
                                  "route check only supports IPv4 targets (" + PROC_NET_ROUTE + " is IPv4-only)");
    }
    int targetBits;
    try {
      targetBits = ipv4ToInt(targetIp);
    } catch (NumberFormatException e) {
      return new RouteCheckResult(false, false,
                                  "could not parse target IP '" + targetIp + "': " + RenderingUtils.reason(e));
    }
    List<String> lines;
    try {
      lines = lineSource.readLines();
    } catch (Exception e) {
      return new RouteCheckResult(false, false, "could not read " + PROC_NET_ROUTE + ": " + RenderingUtils.reason(e));
    }

    // bestPrefixLen starts at -1 so that a default route with mask 0 (prefix length 0) still wins
    // when nothing more specific matches; the strict comparison makes the first of equal-length
    // matches win.
    String bestIface = null;
    int bestGatewayBits = 0;
    int bestPrefixLen = -1;
    for (String line : lines) {
      RouteEntry entry = parseRouteLine(line);
      if (entry == null) {
        continue;
      }
      int maskedTarget = targetBits & entry.maskBits();
      int maskedDest = entry.destBits() & entry.maskBits();
      if (maskedTarget == maskedDest) {
        int prefixLen = Integer.bitCount(entry.maskBits());
        if (prefixLen > bestPrefixLen) {
          bestPrefixLen = prefixLen;
          bestIface = entry.iface();
          bestGatewayBits = entry.gatewayBits();
        }
      }
    }

    if (bestIface == null) {
      return new RouteCheckResult(true, false, "no route found in " + PROC_NET_ROUTE);
    }
    String detail = bestGatewayBits == 0
        ? "dev " + bestIface
        : "via " + intToIpv4(bestGatewayBits) + " dev " + bestIface;
    return new RouteCheckResult(true, true, detail);
  }

  private static RouteEntry parseRouteLine(String line) {
    if (line.trim().isEmpty()) {
      return null;
    }
    String[] fields = line.trim().split("\\s+");
    // Need at least Iface, Destination, Gateway, ... Mask (col 8). Also skip the header line.
    if (fields.length < 8 || fields[0].equalsIgnoreCase("Iface")) {
      return null;
    }
    try {
      String iface = fields[0];
      int destBits = parseLittleEndianHex(fields[1]);
      int gatewayBits = parseLittleEndianHex(fields[2]);
      int maskBits = parseLittleEndianHex(fields[7]);
      return new RouteEntry(iface, destBits, gatewayBits, maskBits);
    } catch (NumberFormatException e) {
      // A malformed field skips just this line instead of failing the whole check.
      return null;
    }
  }

  /** Parses an 8-hex-char little-endian field into the big-endian int form. */
  private static int parseLittleEndianHex(String hex) {
    if (hex.length() != 8) {
      throw new NumberFormatException("expected an 8-hex-char address, got '" + hex + "'");
    }
    // Example: "0100A8C0" gives b0=0x01, b1=0x00, b2=0xA8 and b3=0xC0, which recombine to
    // 0xC0A80001, that is 192.168.0.1.
    int b0 = Integer.parseInt(hex.substring(0, 2), 16);
    int b1 = Integer.parseInt(hex.substring(2, 4), 16);
    int b2 = Integer.parseInt(hex.substring(4, 6), 16);
    int b3 = Integer.parseInt(hex.substring(6, 8), 16);
    // Little-endian: first byte is the least significant.
    return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
  }

  /**
   * Builds the same big-endian form as parseLittleEndianHex, first octet most significant, so
   * targets and table entries compare bit for bit; any NumberFormatException is reported by check
   * as an unchecked result.
   */
  private static int ipv4ToInt(String ip) {
    // Split on '.', require exactly 4 octets, each 0-255.
    String[] octets = ip.trim().split("\\.", -1);
    if (octets.length != 4) {
      throw new NumberFormatException("not an IPv4 dotted-quad address: '" + ip + "'");
    }
    int bits = 0;
    for (String octet : octets) {
      int value = Integer.parseInt(octet);
      if (value < 0 || value > 255) {
        throw new NumberFormatException("octet out of range in '" + ip + "'");
      }
      bits = (bits << 8) | value;
    }
    return bits;
  }

  private static String intToIpv4(int bits) {
    // The unsigned shift plus & 0xFF keeps the sign bit from leaking into the octets when the int
    // is negative.
    return ((bits >>> 24) & 0xFF) + "." + ((bits >>> 16) & 0xFF) + "."
        + ((bits >>> 8) & 0xFF) + "." + (bits & 0xFF);
  }

  static void render(Writer writer, RouteCheckResult result) throws IOException {
    if (!result.checked()) {
      // Each result is written as one indented line ending with the platform line separator.
      writer.write("    route: n/a (" + result.detail() + ")" + System.lineSeparator());
      return;
    }
    writer.write("    route: " + (result.routeExists() ? "exists" : "NO ROUTE")
        + " (" + result.detail() + ")" + System.lineSeparator());
  }

  static NetworkInterfaceStatsCheck.LineSource defaultLineSource() {
    // The whole file is read again on each call, and any exception it throws is caught in check.
    return () -> Files.readAllLines(PROC_NET_ROUTE);
  }
}
