package examples.misc;

import java.util.ServiceLoader;

import org.mule.runtime.core.internal.transaction.TypedTransactionFactory;

/**
 * Finds the typed transaction factories on the class path the way the host does (ServiceLoader) and prints their types.
 */
public class XaFactoryLookup {

  public static void main(String[] args) {
    for (TypedTransactionFactory factory : ServiceLoader.load(TypedTransactionFactory.class)) {
      System.out.println(factory.getClass().getName() + " -> " + factory.getType());
    }
  }
}
