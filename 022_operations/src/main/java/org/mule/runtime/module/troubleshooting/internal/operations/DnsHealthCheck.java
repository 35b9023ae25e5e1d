package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;

/** DNS health check result, rendered into the {@code platformConnectivity} report. */
final class DnsHealthCheck {

  /** A known-good host that should always resolve; shows the upstream resolver is reachable and answering. */
  static final String CONTROL_HOST = "www.salesforce.com";

  /**
   * The TLD is reserved by RFC 6761 to never resolve, so a host under it MUST fail to resolve; if it does resolve, that points
   * to DNS hijacking or wildcard responses.
   */
  static final String NEGATIVE_CONTROL_SUFFIX = ".invalid";

  private DnsHealthCheck() {}

  static Result check(PlatformConnectivityOperation.Resolver resolver) {
    // A fresh UUID label on every call means no fixed name can ever be present in a cache. The
    // generated name looks like "mule-dns-healthcheck-<uuid>.invalid".
    return check(resolver, CONTROL_HOST, randomLabel() + NEGATIVE_CONTROL_SUFFIX);
  }

  /**
   * Never throws for resolver failures. Each lookup that throws is turned into an empty IP list.
   */
  static Result check(PlatformConnectivityOperation.Resolver resolver, String controlHost, String negativeControlHost) {
    List<String> controlIps;
    String controlFailureReason;
    try {
      controlIps = toIpList(resolver.resolve(controlHost));
      // An empty array without an exception still counts as a control failure, so the result
      // always has a reason whenever the control IP list is empty.
      controlFailureReason = controlIps.isEmpty() ? "no address returned" : null;
    } catch (Throwable t) {
      controlIps = Collections.emptyList();
      // Any Throwable, including a NullPointerException from a null array in toIpList, is reduced
      // to a short reason rather than aborting the report.
      controlFailureReason = RenderingUtils.reason(t);
    }

    List<String> negativeControlIps;
    try {
      // A null return also ends up in the catch through toIpList, and is treated the same as not
      // resolving. Any address returned here marks the result SUSPICIOUS.
      negativeControlIps = toIpList(resolver.resolve(negativeControlHost));
    } catch (Throwable t) {
      // A failed lookup for the negative control name IS the expected healthy outcome; absorb the throw.
      negativeControlIps = Collections.emptyList();
    }

    return new Result(controlHost, controlIps, controlFailureReason, negativeControlHost, negativeControlIps);
  }

  private static List<String> toIpList(InetAddress[] addresses) {
    List<String> ips = new ArrayList<>(addresses.length);
    for (InetAddress address : addresses) {
      ips.add(address.getHostAddress());
    }
    return ips;
  }

  private static String randomLabel() {
    return "mule-dns-healthcheck-" + UUID.randomUUID();
  }

  /** Renders {@code result} into {@code writer}. Throws {@link IOException} from the underlying write. */
  static void render(Writer writer, Result result) throws IOException {
    render(writer, result, new Indenter());
  }

  /** Renders {@code result} into {@code writer} with {@code indent} applied to each line. */
  static void render(Writer writer, Result result, Indenter indent) throws IOException {
    // The header uses the caller's indent and each field is indented one level deeper.
    writer.write(indent + "DNS health check:" + System.lineSeparator());
    Indenter fieldIndent = indent.child();
    // The branch depends on whether IPs were returned, not on the failure reason.
    if (result.controlResolved()) {
      writer.write(fieldIndent
          + "control  OK        host=%s ips=%s".formatted(result.controlHost(), result.controlResolvedIps())
          + System.lineSeparator());
    } else {
      writer.write(fieldIndent + "control  FAILED    host=%s : %s".formatted(result.controlHost(), result.controlFailureReason())
          + System.lineSeparator());
    }
    if (result.negativeControlUnexpectedlyResolved()) {
      writer.write(
                   (fieldIndent
                       + "negative SUSPICIOUS host=%s ips=%s : expected to not exist (RFC 6761 .invalid) but resolved"
                       + " \u2014 possible DNS hijacking or wildcard response")
                           .formatted(result.negativeControlHost(), result.negativeControlResolvedIps())
                           + System.lineSeparator());
    } else {
      writer.write(fieldIndent
          + "negative OK        host=%s : correctly did not resolve".formatted(result.negativeControlHost())
          + System.lineSeparator());
    }
  }

  /**
   * @param controlHost host expected to resolve
   * @param controlResolvedIps IPs returned for {@code controlHost}; empty if resolution failed
   * @param controlFailureReason short reason for {@code controlHost} failure, or {@code null} on success
   * @param negativeControlHost host expected to fail to resolve
   * @param negativeControlResolvedIps IPs returned for {@code negativeControlHost}; empty if it correctly did not resolve
   */
  record Result(
      String controlHost, List<String> controlResolvedIps, String controlFailureReason,
      String negativeControlHost, List<String> negativeControlResolvedIps) {

    boolean controlResolved() {
      return !controlResolvedIps.isEmpty();
    }

    boolean negativeControlUnexpectedlyResolved() {
      return !negativeControlResolvedIps.isEmpty();
    }

    /**
     * Both conditions must hold. For example, if the control resolves and the negative host also
     * resolves to one address, the result is unhealthy.
     */
    boolean healthy() {
      return controlResolved() && !negativeControlUnexpectedlyResolved();
    }
  }
}
