package org.mule.runtime.module.troubleshooting.internal.operations.utils;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionProvider;

/**
 * Pool text for providers that hold an XA pooling data source of the transaction manager (one whose class is named
 * {@code PoolingDataSource}), read from the provider's fields, used when the runtime gives no pool statistics.
 */
public final class BtmPoolStatsRenderer {

  private BtmPoolStatsRenderer() {}

  public static Optional<String> renderFromProviderFields(ConnectionProvider<?> connectionProvider) {
    Object pool = PoolFields.findField(connectionProvider,
                                       value -> value.getClass().getSimpleName().equals("PoolingDataSource"));
    if (pool == null) {
      return Optional.empty();
    }
    Object inPool = PoolFields.call(pool, "getInPoolSize");
    Object total = PoolFields.call(pool, "getTotalPoolSize");
    Object min = PoolFields.call(pool, "getMinPoolSize");
    Object max = PoolFields.call(pool, "getMaxPoolSize");
    return Optional.of("inPool=" + PoolFields.orNa(inPool) + " total=" + PoolFields.orNa(total) + " min=" + PoolFields.orNa(min)
        + " max=" + PoolFields.orNa(max));
  }
}
