// Stand-in for the host's marker of connection providers that keep one cached connection.
package org.mule.runtime.api.connection;

public interface CachedConnectionProvider<C> extends ConnectionProvider<C> {
}
