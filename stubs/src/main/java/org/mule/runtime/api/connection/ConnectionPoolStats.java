// Stand-in for the host's snapshot of a connection pool.
package org.mule.runtime.api.connection;

public interface ConnectionPoolStats {

  int getActive();

  int getIdle();

  int getMaxTotal();

  int getMaxIdle();

  long getCreatedCount();

  long getBorrowedCount();

  long getReturnedCount();

  long getDestroyedCount();
}
