/*
 * Writes a host diagnostics report as key=value lines, grouped into OS, CPU, memory and disk I/O
 * blocks. The OS block comes from JVM system properties and is written before the try block. It
 * therefore appears even when the OSHI hardware layer cannot be loaded or queried. The remaining
 * blocks read from one HardwareAbstractionLayer created per call. CPU load is the difference
 * between two tick snapshots taken one second apart, so every call blocks its thread for about
 * that long. Disk stores are filtered by isReportableDisk before their counters are refreshed and
 * printed.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.DefaultTroubleshootingOperationDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.VirtualMemory;

/**
 * Collects host-level diagnostics for the machine (container or VM) where the Mule Runtime is running, exposing OS, CPU,
 * memory, and disk-I/O information. Implemented with OSHI (<a href="https://github.com/oshi/oshi">OSHI project</a>).
 * <p>
 * CPU percentages are computed from a synchronous two-sample delta taken at operation time (about one second).
 */
public class SystemInfoOperation implements TroubleshootingOperation {

  public static final String SYSTEM_INFO_OPERATION_NAME = "systemInfo";
  public static final String SYSTEM_INFO_OPERATION_DESCRIPTION =
      "Collects host-level diagnostics (OS, CPU, memory, disk I/O) for the machine where the Mule Runtime is running";

  /**
   * Built once when the class loads; getDefinition always returns this same object.
   */
  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();
  private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoOperation.class.getName());

  /**
   * Length of the pause between the two CPU tick snapshots; the load figures are averages over
   * this window.
   */
  private static final long CPU_SAMPLE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The callback's arguments map is not used; the output depends only on the host.
    return (arguments, writer) -> {
      writeOsBlock(writer);
      try {
        // A fresh SystemInfo is created on each invocation, so nothing from OSHI is cached between
        // calls.
        final HardwareAbstractionLayer hal = new SystemInfo().getHardware();
        writeCpuBlock(writer, hal.getProcessor());
        writeMemoryBlock(writer, hal.getMemory());
        writeDiskBlock(writer, hal);
      } catch (Throwable t) {
        // Catch Throwable so the OS block is still reported when OSHI fails to load or query the host.
        LOGGER.info("Failed to collect system info via OSHI", t);
        // Falls back to the exception's simple class name when there is no message, so the report
        // never shows 'null' as the reason.
        String reason = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
        // Blocks written before the failure stay in the output; the notice follows them after a
        // blank line.
        writer.write(System.lineSeparator());
        writer.write("Host info not available: %s".formatted(reason) + System.lineSeparator());
      }
    };
  }

  private static void writeOsBlock(Writer writer) throws IOException {
    writer.write("OS:" + System.lineSeparator());
    // A missing property would be formatted by %s as the text 'null'.
    writer.write("  host.os.name=%s".formatted(System.getProperty("os.name")) + System.lineSeparator());
    writer.write("  host.os.version=%s".formatted(System.getProperty("os.version")) + System.lineSeparator());
    writer.write("  host.os.arch=%s".formatted(System.getProperty("os.arch")) + System.lineSeparator());
  }

  private static void writeCpuBlock(Writer writer, CentralProcessor processor) throws IOException {
    writer.write(System.lineSeparator());
    writer.write("CPU:" + System.lineSeparator());
    writer.write("  host.cpu.model=%s".formatted(processor.getProcessorIdentifier().getName()) + System.lineSeparator());
    writer.write("  host.cpu.cores.physical=%d".formatted(processor.getPhysicalProcessorCount()) + System.lineSeparator());
    writer.write("  host.cpu.cores.logical=%d".formatted(processor.getLogicalProcessorCount()) + System.lineSeparator());

    // First snapshot of cumulative per-type CPU ticks; the second is taken after the pause.
    final long[] previous = processor.getSystemCpuLoadTicks();
    try {
      Thread.sleep(CPU_SAMPLE_INTERVAL_MS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag. The CPU block then ends after the core counts with no load
      // lines, and the callback continues with the memory and disk blocks.
      Thread.currentThread().interrupt();
      LOGGER.info("Interrupted while sampling CPU load", e);
      return;
    }
    final long[] current = processor.getSystemCpuLoadTicks();

    // Sums the elapsed ticks over every tick type; this sum is the denominator for each
    // percentage.
    long total = 0;
    for (int i = 0; i < current.length; i++) {
      total += current[i] - previous[i];
    }
    // A total of zero or less means no ticks elapsed between snapshots. In that case 'n/a' is
    // printed instead of dividing by it in deltaPercent.
    if (total <= 0) {
      writer.write("  host.cpu.load.user=n/a" + System.lineSeparator());
      writer.write("  host.cpu.load.system=n/a" + System.lineSeparator());
      writer.write("  host.cpu.load.idle=n/a" + System.lineSeparator());
      return;
    }

    // Example: USER ticks going from 100 to 150 while the total delta is 200 gives 25.0 for the
    // user load.
    writer.write("  host.cpu.load.user="
        + Formatters.percent(deltaPercent(previous, current, CentralProcessor.TickType.USER, total)) + System.lineSeparator());
    writer.write("  host.cpu.load.system="
        + Formatters.percent(deltaPercent(previous, current, CentralProcessor.TickType.SYSTEM, total)) + System.lineSeparator());
    writer.write("  host.cpu.load.idle="
        + Formatters.percent(deltaPercent(previous, current, CentralProcessor.TickType.IDLE, total)) + System.lineSeparator());
    // The iowait and steal lines are only written when os.name contains 'linux'.
    if (isLinux()) {
      writer.write("  host.cpu.load.iowait="
          + Formatters.percent(deltaPercent(previous, current, CentralProcessor.TickType.IOWAIT, total))
          + System.lineSeparator());
      writer.write("  host.cpu.load.steal="
          + Formatters.percent(deltaPercent(previous, current, CentralProcessor.TickType.STEAL, total))
          + System.lineSeparator());
    }
  }

  private static void writeMemoryBlock(Writer writer, GlobalMemory memory) throws IOException {
    writer.write(System.lineSeparator());
    writer.write("Memory:" + System.lineSeparator());

    final long total = memory.getTotal();
    final long available = memory.getAvailable();
    writer.write("  host.memory.total=%s".formatted(Formatters.formatBytes(total)) + System.lineSeparator());
    writer.write("  host.memory.available=%s".formatted(Formatters.formatBytes(available)) + System.lineSeparator());
    // Used memory is derived rather than read from OSHI: a total of 16 GiB with 6 GiB available
    // reports 10 GiB used.
    writer.write("  host.memory.used=%s".formatted(Formatters.formatBytes(total - available)) + System.lineSeparator());
    // Page size is printed as a raw byte count with a 'B' suffix, not through formatBytes.
    writer.write("  host.memory.page.size=%dB".formatted(memory.getPageSize()) + System.lineSeparator());

    final VirtualMemory swap = memory.getVirtualMemory();
    writer.write("  host.memory.swap.total=%s".formatted(Formatters.formatBytes(swap.getSwapTotal())) + System.lineSeparator());
    writer.write("  host.memory.swap.used=%s".formatted(Formatters.formatBytes(swap.getSwapUsed())) + System.lineSeparator());
    writer.write("  host.memory.virtual.max=%s".formatted(Formatters.formatBytes(swap.getVirtualMax())) + System.lineSeparator());
    writer.write("  host.memory.virtual.in.use=%s".formatted(Formatters.formatBytes(swap.getVirtualInUse())) + System.lineSeparator());
  }

  private static void writeDiskBlock(Writer writer, HardwareAbstractionLayer hal) throws IOException {
    writer.write(System.lineSeparator());
    writer.write("Disk I/O:" + System.lineSeparator());

    // Skip zero-size stores and Linux virtual block devices (loop*, ram*, dm-*).
    List<HWDiskStore> disks = hal.getDiskStores().stream()
        .filter(SystemInfoOperation::isReportableDisk)
        .toList();
    // This line is written when the host has no disk stores or when every store was filtered out.
    if (disks.isEmpty()) {
      writer.write("  (no disks reported)" + System.lineSeparator());
      return;
    }
    for (HWDiskStore disk : disks) {
      // Refreshes the store's counters before reading them. If the refresh fails, only the name is
      // printed with '(stats unavailable)', and the next disk is processed.
      if (!disk.updateAttributes()) {
        writer.write("  %s: (stats unavailable)".formatted(disk.getName()) + System.lineSeparator());
        continue;
      }
      writer.write("  %s:".formatted(disk.getName()) + System.lineSeparator());
      writer.write("    model=%s".formatted(disk.getModel()) + System.lineSeparator());
      writer.write("    size=%s".formatted(Formatters.formatBytes(disk.getSize())) + System.lineSeparator());
      // Each figure is a single reading taken after the refresh, not a delta over an interval like
      // the CPU load.
      writer.write("    reads=%d".formatted(disk.getReads()) + System.lineSeparator());
      writer.write("    writes=%d".formatted(disk.getWrites()) + System.lineSeparator());
      writer.write("    read.bytes=%s".formatted(Formatters.formatBytes(disk.getReadBytes())) + System.lineSeparator());
      writer.write("    write.bytes=%s".formatted(Formatters.formatBytes(disk.getWriteBytes())) + System.lineSeparator());
      writer.write("    transfer.time.ms=%d".formatted(disk.getTransferTime()) + System.lineSeparator());
    }
  }

  /**
   * Decides whether an {@link HWDiskStore} is worth showing in the operation output, based only on OSHI-reported properties
   * (size, name).
   * <p>
   * Heuristics:
   * <ul>
   * <li>{@code size <= 0} — always skipped.</li>
   * <li>Linux-style virtual block devices ({@code loop*}, {@code ram*}, {@code dm-*}, matched on the last path segment of the
   * name) — skipped.</li>
   * <li>A store without a name but with a positive size is reported.</li>
   * </ul>
   */
  static boolean isReportableDisk(HWDiskStore disk) {
    if (disk.getSize() <= 0) {
      return false;
    }
    final String name = disk.getName();
    if (name == null) {
      return true;
    }
    String shortName = name;
    // Only the text after the last '/' is tested: '/dev/loop0' becomes 'loop0' and is skipped,
    // while '/dev/sda' is kept. A name without '/' is tested whole.
    int slash = shortName.lastIndexOf('/');
    if (slash >= 0) {
      shortName = shortName.substring(slash + 1);
    }
    // The test is a plain prefix match, so any name starting with 'ram', 'loop' or 'dm-' is
    // skipped.
    return !(shortName.startsWith("loop") || shortName.startsWith("ram") || shortName.startsWith("dm-"));
  }

  /**
   * Takes the share of one tick type in the total delta: an IDLE delta of 150 out of a total of
   * 200 gives 75.0. The caller guarantees that total is positive.
   */
  private static double deltaPercent(long[] previous, long[] current, CentralProcessor.TickType type, long total) {
    long delta = current[type.getIndex()] - previous[type.getIndex()];
    return 100.0 * delta / total;
  }

  private static boolean isLinux() {
    // The empty default avoids a null when the property is unset, and Locale.ROOT makes the
    // lower-casing independent of the default locale.
    String osName = System.getProperty("os.name", "");
    return osName.toLowerCase(Locale.ROOT).contains("linux");
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return new DefaultTroubleshootingOperationDefinition(SYSTEM_INFO_OPERATION_NAME, SYSTEM_INFO_OPERATION_DESCRIPTION);
  }
}
