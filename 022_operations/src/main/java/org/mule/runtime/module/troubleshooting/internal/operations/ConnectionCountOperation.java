package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.software.os.InternetProtocolStats;

/**
 * Single-scalar operation that reports the number of network connections owned by the Mule
 * Runtime process.
 *
 * <p>OSHI's {@code OperatingSystem.getInternetProtocolStats().getConnections()} returns a
 * system-wide view; we filter to connections whose owning process id is our pid and write the
 * result as {@code conns.count}.
 *
 * <p>Failure mode: any Throwable from OSHI is swallowed and the operation emits
 * {@code conns.count=n/a}. The first failure is logged at info level, later ones at debug level.
 */
public class ConnectionCountOperation implements TroubleshootingOperation {

  public static final String CONNECTION_COUNT_OPERATION_NAME = "connectionCount";
  public static final String CONNECTION_COUNT_OPERATION_DESCRIPTION =
      "Reports the number of network connections owned by the Mule Runtime process "
          + "(all TCP/UDP families, every state) as a single scalar. Runs on demand only; "
          + "used by the diag CLI --watch loop to evaluate conns triggers";

  /** {@code conns.count} is the output key for this operation. */
  static final String COUNT_KEY = "conns.count";

  private static final TroubleshootingOperationDefinition DEFINITION = createOperationDefinition();

  private final AtomicBoolean nativeFailureLogged = new AtomicBoolean(false);
  private final Logger logger;

  public ConnectionCountOperation() {
    this(LoggerFactory.getLogger(ConnectionCountOperation.class.getName()));
  }

  /**
   * Package-private so a caller can supply the logger.
   */
  ConnectionCountOperation(Logger logger) {
    this.logger = logger;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return DEFINITION;
  }

  @Override
  public boolean isRunOnDemandOnly() {
    return true;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // Arguments are ignored; the definition declares none.
    return (arguments, writer) -> writeCount(writer);
  }

  private void writeCount(Writer writer) throws IOException {
    List<InternetProtocolStats.IPConnection> connections;
    // Throwable is caught, not just Exception, so errors raised while loading or calling OSHI's
    // native layer also end as n/a instead of failing the operation.
    try {
      SystemInfo systemInfo = new SystemInfo();
      connections = systemInfo.getOperatingSystem().getInternetProtocolStats().getConnections();
    } catch (Throwable t) {
      // compareAndSet lets exactly one failure per instance log at info, even when callbacks run
      // concurrently; every later failure goes to debug.
      if (nativeFailureLogged.compareAndSet(false, true)) {
        logger.info(
            "Failed to collect connections via OSHI; reporting '{}'. "
                + "Further failures are logged at debug level",
            RenderingUtils.NOT_AVAILABLE,
            t);
      } else {
        logger.debug("Failed to collect connections via OSHI; reporting '{}'",
                     RenderingUtils.NOT_AVAILABLE, t);
      }
      // The key is still written on failure, so a consumer always gets one conns.count line,
      // either a number or n/a. The return skips the pid filter.
      writer.write(COUNT_KEY + "=" + RenderingUtils.NOT_AVAILABLE + System.lineSeparator());
      return;
    }
    // OSHI's list covers the whole system; only entries whose owning pid equals this JVM's pid are
    // counted.
    long muleProcessId = ProcessHandle.current().pid();
    long count = countMuleConnections(connections, muleProcessId);
    writer.write(COUNT_KEY + "=" + count + System.lineSeparator());
  }

  /**
   * Filter OSHI's system-wide connection list to entries owned by the given process id and
   * return their count. Kept as a static helper so the filter can be unit tested without real
   * OSHI data.
   */
  static long countMuleConnections(List<InternetProtocolStats.IPConnection> connections,
                                   long muleProcessId) {
    // An empty list, or one with no entries for the pid, yields 0, not n/a.
    return connections.stream()
        .filter(connection -> connection.getowningProcessId() == muleProcessId)
        .count();
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return TroubleshootingOperationDefinition.of(
        CONNECTION_COUNT_OPERATION_NAME,
        CONNECTION_COUNT_OPERATION_DESCRIPTION,
        new ArgumentDefinition[] {});
  }
}
