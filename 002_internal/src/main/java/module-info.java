/**
 * Registers the XA-typed factory with ServiceLoader as a typed transaction factory provider.
 */
module com.garletia.mule.runtime.xa {
  requires org.mule.runtime.core;
  provides org.mule.runtime.core.internal.transaction.TypedTransactionFactory with
      com.garletia.mule.runtime.transaction.internal.XaTypedTransactionFactory;
}
