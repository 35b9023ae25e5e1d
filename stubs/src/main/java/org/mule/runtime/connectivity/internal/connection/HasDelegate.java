// Stand-in for the host's contract of wrappers (e.g. connection providers) that delegate to another object.
package org.mule.runtime.connectivity.internal.connection;

public interface HasDelegate {

  Object getDelegate();
}
