/*
 * Reuses the XA transaction factory and adds a type tag of XA, so code that chooses factories by
 * transaction type can select it.
 */
package com.garletia.mule.runtime.transaction.internal;

import org.mule.runtime.api.tx.TransactionType;
import org.mule.runtime.core.internal.transaction.TypedTransactionFactory;
import org.mule.runtime.core.internal.transaction.xa.XaTransactionFactory;

public class XaTypedTransactionFactory extends XaTransactionFactory implements TypedTransactionFactory {

  @Override
  public TransactionType getType() {
    return TransactionType.XA;
  }
}
