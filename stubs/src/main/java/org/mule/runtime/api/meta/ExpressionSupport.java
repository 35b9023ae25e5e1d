// Stand-in for the host API: whether a parameter accepts expressions.
package org.mule.runtime.api.meta;

public enum ExpressionSupport {
  SUPPORTED, NOT_SUPPORTED, REQUIRED
}
