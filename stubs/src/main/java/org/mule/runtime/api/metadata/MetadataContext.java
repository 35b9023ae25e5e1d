// Stand-in for the host API: what a metadata resolver is given (the connection, if any).
package org.mule.runtime.api.metadata;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;

public interface MetadataContext {

  <C> Optional<C> getConnection() throws ConnectionException;
}
