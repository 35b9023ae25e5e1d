package org.mule.runtime.module.troubleshooting.internal.operations.utils;

/**
 * Indentation of the troubleshooting reports: each {@link #child()} is two spaces deeper than its parent.
 */
public final class Indenter {

  private static final String STEP = "  ";

  private final String prefix;

  public Indenter() {
    this("");
  }

  private Indenter(String prefix) {
    this.prefix = prefix;
  }

  /** @return an indenter one level deeper than this one. */
  public Indenter child() {
    return new Indenter(prefix + STEP);
  }

  /** Prefixes every line of {@code text}; a trailing line break is kept and gets no prefix after it. */
  public String indent(String text) {
    StringBuilder sb = new StringBuilder(text.length() + prefix.length());
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      sb.append(prefix);
      if (end < 0) {
        sb.append(text, start, text.length());
        break;
      }
      sb.append(text, start, end + 1);
      start = end + 1;
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return prefix;
  }
}
