/*
 * Writes a plain-text network report: the local host name, then every JDK network interface with
 * its attributes and I/O counters from the OS, then connections grouped three ways. The JDK
 * interface list drives the interfaces block. OSHI NetworkIF objects are put in a map keyed by
 * name once per report and matched to interfaces by that name, supplying counters and a fallback
 * MAC. The connection list is fetched once from OSHI and written three times: filtered by this
 * JVM's pid, filtered by LISTEN state, and unfiltered. Read failures are logged at info and
 * rendered as notes in place, while writer IOExceptions reach the caller.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.lang.System.lineSeparator;
import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.NOT_AVAILABLE;
import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.reason;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;
import oshi.software.os.InternetProtocolStats;

/**
 * Operation that collects network diagnostics for the running Mule Runtime.
 * <p>
 * It produces three blocks:
 * <ul>
 * <li>a {@code Host} block with the local hostname,</li>
 * <li>an {@code Interfaces} block enumerated from {@link NetworkInterface#getNetworkInterfaces()}, with per-interface I/O counters taken from OSHI, and</li>
 * <li>a {@code Connections} block derived from OSHI's {@code InternetProtocolStats#getConnections()},
 *     listing the connections of the running Mule pid, the listening ports and all connections.</li>
 * </ul>
 * Each block is rendered independently: a failure while collecting the data of one is reported
 * in place and does not collapse the other blocks.
 */
public class NetworkInfoOperation implements TroubleshootingOperation {

  public static final String NETWORK_INFO_OPERATION_NAME = "networkInfo";
  public static final String NETWORK_INFO_OPERATION_DESCRIPTION =
      "Collects network diagnostics (hostname, interfaces with assigned IPs and I/O counters, "
          + "and active/listening connections) for the machine where the Mule Runtime is running";
  /**
   * The wildcard prints for a null or empty address and for port 0. The question mark prints when
   * InetAddress rejects the address bytes.
   */
  private static final String WILDCARD = "*";
  private static final String UNPARSEABLE_ADDRESS = "?";

  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();
  private static final Logger LOGGER = LoggerFactory.getLogger(NetworkInfoOperation.class.getName());

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // Arguments are ignored; the hostname block has no leading blank line, while the two later
    // blocks write their own separator first.
    return (argumentValues, outputWriter) -> {
      writeHostnameBlock(outputWriter);
      writeInterfacesBlock(outputWriter);
      writeConnectionsBlock(outputWriter);
    };
  }

  private static void writeHostnameBlock(Writer outputWriter) throws IOException {
    outputWriter.write("Host:" + lineSeparator());
    try {
      // getLocalHost throws when the local name cannot be resolved. The catch still writes the
      // same key, with NOT_AVAILABLE and the reason, so the line is always present.
      outputWriter.write("  host.network.hostname=%s"
          .formatted(InetAddress.getLocalHost().getHostName()) + lineSeparator());
    } catch (Throwable t) {
      LOGGER.info("Failed to resolve local hostname", t);
      outputWriter.write("  host.network.hostname=%s (%s)".formatted(NOT_AVAILABLE,
                                                                    reason(t))
          + lineSeparator());
    }
  }

  private static void writeInterfacesBlock(Writer outputWriter) throws IOException {
    outputWriter.write(lineSeparator());
    outputWriter.write("Interfaces:" + lineSeparator());
    List<NetworkInterface> interfaces;
    try {
      // Collections.list copies the enumeration so emptiness can be checked before any
      // per-interface work.
      interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
    } catch (Throwable t) {
      LOGGER.info("Failed to enumerate network interfaces", t);
      outputWriter.write("  (interfaces not available: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    if (interfaces.isEmpty()) {
      outputWriter.write("  (no interfaces reported)" + lineSeparator());
      return;
    }

    // Counters are gathered only when at least one interface exists, and once per report. An
    // interface with no OSHI entry of the same name receives null and later prints "counters
    // unavailable".
    Map<String, NetworkIF> countersByName = collectCounters();

    for (NetworkInterface iface : interfaces) {
      writeInterface(outputWriter, iface, countersByName.get(iface.getName()));
    }
  }

  /**
   * Passing true to getNetworkIFs includes local-only interfaces such as loopback, so the JDK
   * loopback can find a match. If a later OSHI entry repeats a name, put replaces the earlier one.
   * On failure the map built so far, possibly empty, is returned instead of throwing.
   */
  private static Map<String, NetworkIF> collectCounters() {
    Map<String, NetworkIF> countersByName = new HashMap<>();
    try {
      for (NetworkIF nif : new SystemInfo().getHardware().getNetworkIFs(true)) {
        countersByName.put(nif.getName(), nif);
      }
    } catch (Throwable t) {
      LOGGER.info("Failed to collect network I/O counters via OSHI", t);
    }
    return countersByName;
  }

  /**
   * The header uses the JDK name, the same key used for the counter lookup, so attributes and
   * counters always print under one heading.
   */
  private static void writeInterface(Writer outputWriter,
                                     NetworkInterface iface,
                                     NetworkIF counters)
      throws IOException {
    outputWriter.write("  %s:".formatted(iface.getName()) + lineSeparator());
    writeAttributes(outputWriter, iface, counters);
    writeCounters(outputWriter, iface.getName(), counters);
  }

  /**
   * The four lines share one try. If, say, reading the MAC throws SocketException after the mtu
   * line is written, that line stays and the rest is replaced by a single note.
   */
  static void writeAttributes(Writer outputWriter, NetworkInterface iface, NetworkIF counters) throws IOException {
    try {
      outputWriter.write("    mtu=%d".formatted(iface.getMTU()) + lineSeparator());
      outputWriter.write("    mac=%s".formatted(macOf(iface, counters)) + lineSeparator());
      outputWriter.write("    flags=%s".formatted(flags(iface)) + lineSeparator());
      outputWriter.write("    addrs=%s".formatted(addresses(iface)) + lineSeparator());
    } catch (Throwable t) {
      LOGGER.info("Failed to read attributes of interface {}", iface.getName(), t);
      outputWriter.write("    (attributes unavailable: %s)".formatted(reason(t)) + lineSeparator());
    }
  }

  private static String macOf(NetworkInterface iface, NetworkIF counters) throws SocketException {
    String mac = formatMac(iface.getHardwareAddress());
    // Fall back to the MAC reported by OSHI when the JDK does not expose one
    if ("None".equals(mac) && counters != null) {
      String oshiMac = counters.getMacaddr();
      // A null or blank OSHI value leaves the JDK result, so the line still reads None.
      if (oshiMac != null && !oshiMac.isBlank()) {
        return oshiMac;
      }
    }
    return mac;
  }

  /**
   * A null entry prints the same note as a refresh that returns false, so both cases look
   * identical in the output.
   */
  static void writeCounters(Writer outputWriter, String interfaceName, NetworkIF counters) throws IOException {
    if (counters == null) {
      outputWriter.write("    (counters unavailable)" + lineSeparator());
      return;
    }

    long bytesRecv;
    long bytesSent;
    long packetsRecv;
    long packetsSent;
    long inErrors;
    long outErrors;
    long inDrops;
    try {
      // updateAttributes refreshes the figures from the OS before reading them. All seven values
      // then go into locals first, so a failure midway prints only the note and never partial
      // counter lines.
      if (!counters.updateAttributes()) {
        outputWriter.write("    (counters unavailable)" + lineSeparator());
        return;
      }
      bytesRecv = counters.getBytesRecv();
      bytesSent = counters.getBytesSent();
      packetsRecv = counters.getPacketsRecv();
      packetsSent = counters.getPacketsSent();
      inErrors = counters.getInErrors();
      outErrors = counters.getOutErrors();
      inDrops = counters.getInDrops();
    } catch (Throwable t) {
      LOGGER.info("Failed to read I/O counters for interface {}", interfaceName, t);
      outputWriter.write("    (counters unavailable: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    outputWriter.write("    bytes.recv=%d".formatted(bytesRecv) + lineSeparator());
    outputWriter.write("    bytes.sent=%d".formatted(bytesSent) + lineSeparator());
    outputWriter.write("    packets.recv=%d".formatted(packetsRecv) + lineSeparator());
    outputWriter.write("    packets.sent=%d".formatted(packetsSent) + lineSeparator());
    outputWriter.write("    errors.in=%d".formatted(inErrors) + lineSeparator());
    outputWriter.write("    errors.out=%d".formatted(outErrors) + lineSeparator());
    outputWriter.write("    drops.in=%d".formatted(inDrops) + lineSeparator());
  }

  private static void writeConnectionsBlock(Writer outputWriter) throws IOException {
    outputWriter.write(lineSeparator());

    List<InternetProtocolStats.IPConnection> connections;
    try {
      // If fetching fails, only an "all" header with the reason appears, and the pid and listening
      // sections are omitted.
      connections = new SystemInfo().getOperatingSystem().getInternetProtocolStats().getConnections();
    } catch (Throwable t) {
      LOGGER.info("Failed to collect connections via OSHI", t);
      outputWriter.write("Connections (all):" + lineSeparator());
      outputWriter.write("  (not available: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    // This is the JVM's own pid, compared against each connection's owning process id; connections
    // whose owner OSHI does not report as this number are left out.
    long mulePid = ProcessHandle.current().pid();

    outputWriter.write("Connections (Mule pid=%d):".formatted(mulePid) + lineSeparator());
    List<InternetProtocolStats.IPConnection> muleConnections =
        connections.stream().filter(c -> c.getowningProcessId() == mulePid).toList();
    if (muleConnections.isEmpty()) {
      outputWriter.write("  (none reported for this pid)" + lineSeparator());
    } else {
      for (InternetProtocolStats.IPConnection c : muleConnections) {
        // The pid column is dropped here because every row in this section shares it.
        outputWriter.write("  " + formatConnection(c, false) + lineSeparator());
      }
    }
    outputWriter.write(lineSeparator());

    outputWriter.write("Listening ports:" + lineSeparator());
    boolean anyListening = false;
    for (InternetProtocolStats.IPConnection c : connections) {
      // Only connections in TCP LISTEN state are listed; the flag is what decides whether the
      // "none reported" line is written.
      if (c.getState() == InternetProtocolStats.TcpState.LISTEN) {
        anyListening = true;
        outputWriter.write("  " + formatConnection(c, true) + lineSeparator());
      }
    }
    if (!anyListening) {
      outputWriter.write("  (none reported)" + lineSeparator());
    }
    outputWriter.write(lineSeparator());

    // The full list repeats the connections already shown above, each with its pid.
    outputWriter.write("Connections (all, count=%d):".formatted(connections.size()) + lineSeparator());
    for (InternetProtocolStats.IPConnection c : connections) {
      outputWriter.write("  " + formatConnection(c, true) + lineSeparator());
    }
  }

  static String formatConnection(InternetProtocolStats.IPConnection c, boolean withPid) {
    StringBuilder sb = new StringBuilder()
        .append("type=").append(c.getType())
        .append(" state=").append(c.getState())
        .append(" local=").append(ipPort(c.getLocalAddress(), c.getLocalPort()))
        .append(" foreign=").append(ipPort(c.getForeignAddress(), c.getForeignPort()));
    if (withPid) {
      sb.append(" pid=").append(c.getowningProcessId());
    }
    return sb.toString();
  }

  static String ipPort(byte[] address, int port) {
    String host;
    if (address == null || address.length == 0) {
      host = WILDCARD;
    } else {
      try {
        host = InetAddress.getByAddress(address).getHostAddress();
        // The colon test separates IPv6 text from IPv4. A 16-byte IPv4-mapped address comes back
        // as an Inet4Address and skips compression.
        if (host.indexOf(':') >= 0) {
          host = compressIpv6(host);
        }
      } catch (Exception e) {
        host = UNPARSEABLE_ADDRESS;
      }
    }
    String portPart = (port == 0) ? WILDCARD : Integer.toString(port);
    // IPv6 hosts are bracketed so the port separator stays unambiguous. For example, a 16-byte
    // loopback "0:0:0:0:0:0:0:1" with port 443 becomes "[::1]:443".
    if (host.indexOf(':') >= 0) {
      return "[%s]:%s".formatted(host, portPart);
    }
    return "%s:%s".formatted(host, portPart);
  }

  // Replaces the longest run of at least two zero groups with "::"
  static String compressIpv6(String expanded) {
    String[] groups = expanded.split(":");
    int bestStart = -1, bestLen = 0, curStart = -1, curLen = 0;
    for (int i = 0; i < groups.length; i++) {
      if ("0".equals(groups[i])) {
        // The start index is taken only on the first zero of a run. The strict greater-than below
        // keeps the earliest run on ties, so "2001:db8:0:0:1:0:0:1" becomes "2001:db8::1:0:0:1".
        curStart = (curLen == 0) ? i : curStart;
        curLen++;
        if (curLen > bestLen) {
          bestLen = curLen;
          bestStart = curStart;
        }
      } else {
        curLen = 0;
      }
    }
    if (bestLen < 2) {
      return expanded;
    }
    StringJoiner head = new StringJoiner(":");
    for (int i = 0; i < bestStart; i++) {
      head.add(groups[i]);
    }
    StringJoiner tail = new StringJoiner(":");
    for (int i = bestStart + bestLen; i < groups.length; i++) {
      tail.add(groups[i]);
    }
    // An empty joiner renders as an empty string, so a leading run gives "::1" and a trailing run
    // gives "1::".
    return head + "::" + tail;
  }

  /**
   * Formatter prints a negative byte as its unsigned value, so every group is two hex digits, for
   * example "00:1A:FF". The "None" result is the value that macOf checks before falling back.
   */
  private static String formatMac(byte[] mac) {
    if (mac == null || mac.length == 0) {
      return "None";
    }
    StringJoiner joiner = new StringJoiner(":");
    for (byte b : mac) {
      joiner.add("%02X".formatted(b));
    }
    return joiner.toString();
  }

  /**
   * Flags appear in a fixed order, so an up loopback without multicast prints "UP|LOOPBACK", and
   * an interface with no flags prints "None".
   */
  private static String flags(NetworkInterface iface) throws SocketException {
    StringJoiner joiner = new StringJoiner("|");
    if (iface.isUp()) {
      joiner.add("UP");
    }
    if (iface.isLoopback()) {
      joiner.add("LOOPBACK");
    }
    if (iface.isPointToPoint()) {
      joiner.add("POINTOPOINT");
    }
    if (iface.isVirtual()) {
      joiner.add("VIRTUAL");
    }
    if (iface.supportsMulticast()) {
      joiner.add("MULTICAST");
    }
    return joiner.length() == 0 ? "None" : joiner.toString();
  }

  /**
   * Addresses print as getHostAddress returns them, joined with "|". Unlike ipPort, IPv6 text is
   * not compressed here.
   */
  private static String addresses(NetworkInterface iface) {
    StringJoiner joiner = new StringJoiner("|");
    for (InetAddress address : Collections.list(iface.getInetAddresses())) {
      joiner.add(address.getHostAddress());
    }
    return joiner.length() == 0 ? "None" : joiner.toString();
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return TroubleshootingOperationDefinition.of(NETWORK_INFO_OPERATION_NAME, NETWORK_INFO_OPERATION_DESCRIPTION);
  }
}
