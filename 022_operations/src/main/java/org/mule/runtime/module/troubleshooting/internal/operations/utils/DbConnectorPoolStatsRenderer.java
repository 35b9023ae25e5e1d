package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.util.Optional;

import javax.sql.DataSource;

import org.mule.runtime.api.connection.ConnectionProvider;

/**
 * Pool text for database connection providers whose pooled {@link DataSource} reports its own counters (busy, idle and
 * maximum connections), used when the runtime gives no pool statistics.
 */
public final class DbConnectorPoolStatsRenderer {

  private DbConnectorPoolStatsRenderer() {}

  public static Optional<String> render(ConnectionProvider<?> connectionProvider) {
    Object dataSource = PoolFields.findField(connectionProvider, DataSource.class::isInstance);
    if (dataSource == null) {
      return Optional.empty();
    }
    Object active = PoolFields.call(dataSource, "getNumBusyConnections");
    Object idle = PoolFields.call(dataSource, "getNumIdleConnections");
    Object max = PoolFields.call(dataSource, "getMaxPoolSize");
    if (active == null && idle == null && max == null) {
      return Optional.empty();
    }
    return Optional.of("active=" + PoolFields.orNa(active) + " idle=" + PoolFields.orNa(idle) + " max=" + PoolFields.orNa(max)
        + " (" + dataSource.getClass().getSimpleName() + ")");
  }
}
