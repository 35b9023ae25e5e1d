// Stand-in for the host's snapshot of a connection pool: the counters given at creation.
package org.mule.runtime.standin.config;

import org.mule.runtime.api.connection.ConnectionPoolStats;

public class StandInConnectionPoolStats implements ConnectionPoolStats {

  private final int active;
  private final int idle;
  private final int maxTotal;
  private final int maxIdle;
  private final long created;
  private final long borrowed;
  private final long returned;
  private final long destroyed;

  public StandInConnectionPoolStats(int active, int idle, int maxTotal, int maxIdle, long created, long borrowed,
                                    long returned, long destroyed) {
    this.active = active;
    this.idle = idle;
    this.maxTotal = maxTotal;
    this.maxIdle = maxIdle;
    this.created = created;
    this.borrowed = borrowed;
    this.returned = returned;
    this.destroyed = destroyed;
  }

  @Override
  public int getActive() {
    return active;
  }

  @Override
  public int getIdle() {
    return idle;
  }

  @Override
  public int getMaxTotal() {
    return maxTotal;
  }

  @Override
  public int getMaxIdle() {
    return maxIdle;
  }

  @Override
  public long getCreatedCount() {
    return created;
  }

  @Override
  public long getBorrowedCount() {
    return borrowed;
  }

  @Override
  public long getReturnedCount() {
    return returned;
  }

  @Override
  public long getDestroyedCount() {
    return destroyed;
  }
}
