/*
 * Checks that the service-loader registration of TypedTransactionFactory on the test classpath
 * yields exactly one factory, and that its type is XA.
 */
package com.garletia.mule.runtime.transaction.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.tx.TransactionType;
import org.mule.runtime.core.internal.transaction.TypedTransactionFactory;

class XaTypedTransactionFactoryTest {

  @Test
  void xaFactoryIsFoundThroughServiceLoader() {
    List<TransactionType> types = new ArrayList<>();
    for (TypedTransactionFactory factory : ServiceLoader.load(TypedTransactionFactory.class)) {
      types.add(factory.getType());
    }
    // Comparing whole lists means an extra or duplicated registration fails the test just as a
    // missing one does.
    assertEquals(List.of(TransactionType.XA), types);
  }
}
