// Stand-in for the host's transaction type tag: the kinds of transaction a factory creates.
package org.mule.runtime.api.tx;

public enum TransactionType {
  LOCAL, XA
}
