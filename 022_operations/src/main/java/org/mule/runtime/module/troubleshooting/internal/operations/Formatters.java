package org.mule.runtime.module.troubleshooting.internal.operations;

import java.util.Locale;

/**
 * Human-readable sizes and percentages for the troubleshooting reports.
 */
final class Formatters {

  private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

  private Formatters() {}

  /** Formats a byte count with binary (IEC) units, e.g. {@code 16.0 GiB}. */
  static String formatBytes(long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    double value = bytes;
    int unit = 0;
    while (value >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
  }

  /** Formats a percentage with one decimal, e.g. {@code 50.0%}. */
  static String percent(double value) {
    return String.format(Locale.ROOT, "%.1f%%", value);
  }
}
