// Stand-in for the interpreter's persistence model: a path to a field ("a.b" is the field b of the field a; a leading "." makes
// the path relative).
package com.garletia.connectivity.mule.persistence.model.provider;

import java.util.Arrays;

public class SerializedObjectFieldSelector implements SerializedTypeReferenceExpression {

  private final boolean relative;
  private final String[] path;

  public SerializedObjectFieldSelector(boolean relative, String... path) {
    this.relative = relative;
    this.path = path;
  }

  public static SerializedObjectFieldSelector create(String text) {
    boolean relative = text.startsWith(".");
    String body = relative ? text.substring(1) : text;
    return new SerializedObjectFieldSelector(relative, body.isEmpty() ? new String[0] : body.split("\\."));
  }

  public boolean isRelative() {
    return relative;
  }

  public String[] getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SerializedObjectFieldSelector && ((SerializedObjectFieldSelector) o).relative == relative
        && Arrays.equals(((SerializedObjectFieldSelector) o).path, path);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(path) * 31 + (relative ? 1 : 0);
  }

  @Override
  public String toString() {
    return (relative ? "." : "") + String.join(".", path);
  }
}
