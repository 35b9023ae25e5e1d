// Stand-in for the host's metadata context: hands resolvers the connection the host opened for them.
package org.mule.runtime.api.metadata;

import java.util.Optional;

public class DefaultMetadataContext implements MetadataContext {

  private final Object connection;

  public DefaultMetadataContext(Object connection) {
    this.connection = connection;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <C> Optional<C> getConnection() {
    return Optional.ofNullable((C) connection);
  }
}
