// Stand-in for the host's XA transaction factory base class (the XA transaction creation itself lives in the host).
package org.mule.runtime.core.internal.transaction.xa;

public class XaTransactionFactory {
}
