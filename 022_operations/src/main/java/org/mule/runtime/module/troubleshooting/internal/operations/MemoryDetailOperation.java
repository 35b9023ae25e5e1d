/*
 * Writes a plain-text JVM memory report in a fixed order: heap and non-heap usage, then each
 * memory pool, then each garbage collector. The callback runs three block writers one after
 * another, and the pool and collector blocks each begin with their own blank separator line. Each
 * read of the management beans sits in a try that catches Throwable, logs it at info and writes a
 * one-line note with the reason instead. An IOException from the writer itself is not caught and
 * reaches the caller. Aggregate and per-pool figures both go through writeUsageFields and differ
 * only in indent and key prefix.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.lang.System.lineSeparator;
import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.reason;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;

import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation that collects JVM memory diagnostics for the running Mule Runtime.
 * <p>
 * It produces three blocks:
 * <ul>
 * <li>a global {@code Heap} and {@code Non-Heap} summary derived from {@link MemoryMXBean},</li>
 * <li>a {@code Memory Pools} breakdown enumerated from {@link MemoryPoolMXBean}, and</li>
 * <li>a {@code Garbage Collectors} block enumerated from {@link GarbageCollectorMXBean}.</li>
 * </ul>
 * Any failure while reading an MXBean is caught and reported in place, so a single broken pool
 * or collector does not collapse the operation.
 */
public class MemoryDetailOperation implements TroubleshootingOperation {

  public static final String MEMORY_DETAIL_OPERATION_NAME = "memoryDetail";
  public static final String MEMORY_DETAIL_OPERATION_DESCRIPTION =
      "Collects the JVM memory-pool breakdown (per-pool used/committed/max) and "
          + "garbage-collector statistics (collection counts and times) of the running Mule Runtime";

  /**
   * Built once when the class initializes, from the two compile-time constants above, so every
   * getDefinition call returns the same instance.
   */
  private static final TroubleshootingOperationDefinition definition = createOperationDefinition();
  private static final Logger LOGGER = LoggerFactory.getLogger(MemoryDetailOperation.class.getName());

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return definition;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The argument values are not read, so repeated calls differ only in what the JVM reports at
    // that moment.
    return (argumentValues, outputWriter) -> {
      writeAggregateBlocks(outputWriter);
      writePoolsBlock(outputWriter);
      writeCollectorsBlock(outputWriter);
    };
  }

  /**
   * Both usages are read inside one try, so a failure on either yields a single Heap header with
   * the reason and no Non-Heap section at all. On success keys carry heap. or nonheap. prefixes,
   * such as "  heap.used=".
   */
  private static void writeAggregateBlocks(Writer outputWriter) throws IOException {
    MemoryUsage heap;
    MemoryUsage nonHeap;
    try {
      MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
      heap = memoryMXBean.getHeapMemoryUsage();
      nonHeap = memoryMXBean.getNonHeapMemoryUsage();
    } catch (Throwable t) {
      LOGGER.info("Failed to collect JVM heap/non-heap usage via JMX", t);
      outputWriter.write("Heap:" + lineSeparator());
      outputWriter.write("  (JVM memory usage not available: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    outputWriter.write("Heap:" + lineSeparator());
    writeUsageFields(outputWriter, "  ", "heap.", heap);
    outputWriter.write(lineSeparator());
    outputWriter.write("Non-Heap:" + lineSeparator());
    writeUsageFields(outputWriter, "  ", "nonheap.", nonHeap);
  }

  private static void writePoolsBlock(Writer outputWriter) throws IOException {
    outputWriter.write(lineSeparator());
    outputWriter.write("Memory Pools:" + lineSeparator());
    List<MemoryPoolMXBean> pools;
    try {
      pools = ManagementFactory.getMemoryPoolMXBeans();
    } catch (Throwable t) {
      LOGGER.info("Failed to enumerate memory pools via JMX", t);
      outputWriter.write("  (not available: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    // An empty list and a failed enumeration both end the block after one note line, so the header
    // is never left without a line beneath it.
    if (pools.isEmpty()) {
      outputWriter.write("  (no memory pools reported)" + lineSeparator());
      return;
    }

    for (MemoryPoolMXBean pool : pools) {
      writePool(outputWriter, pool);
    }
  }

  /**
   * Name, type and usage are read together, so a failure on any one reduces the whole pool to a
   * single "pool unavailable" line. A null usage, which the MemoryPoolMXBean contract returns for
   * a pool that is no longer valid, still prints the name and type lines.
   */
  static void writePool(Writer outputWriter, MemoryPoolMXBean pool) throws IOException {
    String name;
    MemoryType type;
    MemoryUsage usage;
    try {
      name = pool.getName();
      type = pool.getType();
      usage = pool.getUsage();
    } catch (Throwable t) {
      LOGGER.info("Failed to read a memory pool via JMX", t);
      outputWriter.write("  (pool unavailable: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    outputWriter.write("  %s:".formatted(name) + lineSeparator());
    outputWriter.write("    type=%s".formatted(type.name()) + lineSeparator());
    if (usage == null) {
      outputWriter.write("    (usage unavailable)" + lineSeparator());
      return;
    }
    // No key prefix is needed here because the fields are already nested under the pool name at a
    // four-space indent.
    writeUsageFields(outputWriter, "    ", "", usage);
  }

  private static void writeCollectorsBlock(Writer outputWriter) throws IOException {
    outputWriter.write(lineSeparator());
    outputWriter.write("Garbage Collectors:" + lineSeparator());
    List<GarbageCollectorMXBean> collectors;
    try {
      collectors = ManagementFactory.getGarbageCollectorMXBeans();
    } catch (Throwable t) {
      LOGGER.info("Failed to enumerate garbage collectors via JMX", t);
      outputWriter.write("  (not available: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    if (collectors.isEmpty()) {
      outputWriter.write("  (no garbage collectors reported)" + lineSeparator());
      return;
    }

    for (GarbageCollectorMXBean collector : collectors) {
      writeCollector(outputWriter, collector);
    }
  }

  /**
   * All four values are read before anything is written, so a failure partway through prints only
   * the note and never a half-filled collector entry.
   */
  static void writeCollector(Writer outputWriter, GarbageCollectorMXBean collector) throws IOException {
    String name;
    long count;
    long time;
    String[] pools;
    try {
      name = collector.getName();
      count = collector.getCollectionCount();
      time = collector.getCollectionTime();
      pools = collector.getMemoryPoolNames();
    } catch (Throwable t) {
      LOGGER.info("Failed to read a garbage collector via JMX", t);
      outputWriter.write("  (collector unavailable: %s)".formatted(reason(t)) + lineSeparator());
      return;
    }

    outputWriter.write("  %s:".formatted(name) + lineSeparator());
    // GarbageCollectorMXBean reports -1 when the count or time is undefined, so any negative value
    // prints n/a rather than a misleading number.
    outputWriter.write("    count=%s".formatted(count < 0 ? "n/a" : Long.toString(count)) + lineSeparator());
    outputWriter.write("    time.ms=%s".formatted(time < 0 ? "n/a" : Long.toString(time)) + lineSeparator());
    // Pool names are joined with "|", so a collector covering two pools prints "pools=A|B", and a
    // null array prints n/a.
    outputWriter.write("    pools=%s".formatted(pools == null ? "n/a" : String.join("|", pools)) + lineSeparator());
  }

  /**
   * MemoryUsage defines init and max as -1 when undefined, so those two print n/a, while used and
   * committed are always formatted.
   */
  static void writeUsageFields(Writer outputWriter, String indent, String keyPrefix, MemoryUsage usage)
      throws IOException {
    long init = usage.getInit();
    long used = usage.getUsed();
    long committed = usage.getCommitted();
    long max = usage.getMax();

    outputWriter.write("%s%sinit=%s".formatted(indent, keyPrefix,
                                               init < 0 ? "n/a" : Formatters.formatBytes(init))
        + lineSeparator());
    outputWriter.write("%s%sused=%s".formatted(indent, keyPrefix, Formatters.formatBytes(used))
        + lineSeparator());
    outputWriter.write("%s%scommitted=%s".formatted(indent, keyPrefix, Formatters.formatBytes(committed))
        + lineSeparator());
    outputWriter.write("%s%smax=%s".formatted(indent, keyPrefix,
                                              max < 0 ? "n/a" : Formatters.formatBytes(max))
        + lineSeparator());

    // Multiplying by 100.0 first makes the division floating-point. With used=268435456 and
    // committed=536870912 this passes 50.0 to percent, whereas long division would give 0. The
    // positive check avoids dividing by zero.
    if (committed > 0) {
      outputWriter.write("%s%sused/committed=%s".formatted(indent, keyPrefix,
                                                           Formatters.percent(100.0 * used / committed))
          + lineSeparator());
    }
    // A max of -1 (undefined) or 0 skips this ratio entirely.
    if (max > 0) {
      outputWriter.write("%s%sused/max=%s".formatted(indent, keyPrefix,
                                                     Formatters.percent(100.0 * used / max))
          + lineSeparator());
    }
  }

  private static TroubleshootingOperationDefinition createOperationDefinition() {
    return TroubleshootingOperationDefinition.of(MEMORY_DETAIL_OPERATION_NAME, MEMORY_DETAIL_OPERATION_DESCRIPTION);
  }
}
