// Stand-in for the host's transaction factory SPI: providers are found through ServiceLoader and tell their type.
package org.mule.runtime.core.internal.transaction;

import org.mule.runtime.api.tx.TransactionType;

public interface TypedTransactionFactory {

  TransactionType getType();
}
