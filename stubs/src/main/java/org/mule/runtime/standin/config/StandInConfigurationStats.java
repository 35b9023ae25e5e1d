// Stand-in for the host's statistics of a configuration instance, updated by the stand-in's owner as the host would on use
// and on each connection attempt.
package org.mule.runtime.standin.config;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.connection.ConnectionPoolStats;
import org.mule.runtime.extension.api.runtime.config.ConfigurationStats;

public class StandInConfigurationStats implements ConfigurationStats {

  private final AtomicInteger activeComponents = new AtomicInteger();
  private volatile long lastUsedMillis;
  private volatile long lastConnectionAttemptMillis;
  private volatile long lastSuccessfulConnectionMillis;
  private volatile long lastConnectionErrorMillis;
  private volatile Throwable lastConnectionError;
  private volatile ConnectionPoolStats poolStats;

  public void addActiveComponent() {
    activeComponents.incrementAndGet();
  }

  public void recordUse() {
    lastUsedMillis = System.currentTimeMillis();
  }

  /** Records a connection attempt: a success when {@code error} is null, else a failure with that error. */
  public void recordConnectionAttempt(Throwable error) {
    long now = System.currentTimeMillis();
    lastConnectionAttemptMillis = now;
    if (error == null) {
      lastSuccessfulConnectionMillis = now;
    } else {
      lastConnectionErrorMillis = now;
      lastConnectionError = error;
    }
  }

  public void setConnectionPoolStats(ConnectionPoolStats poolStats) {
    this.poolStats = poolStats;
  }

  @Override
  public long getLastUsedMillis() {
    return lastUsedMillis;
  }

  @Override
  public int getActiveComponents() {
    return activeComponents.get();
  }

  @Override
  public long getLastConnectionAttemptMillis() {
    return lastConnectionAttemptMillis;
  }

  @Override
  public long getLastSuccessfulConnectionMillis() {
    return lastSuccessfulConnectionMillis;
  }

  @Override
  public long getLastConnectionErrorMillis() {
    return lastConnectionErrorMillis;
  }

  @Override
  public Optional<Throwable> getLastConnectionError() {
    return Optional.ofNullable(lastConnectionError);
  }

  @Override
  public Optional<ConnectionPoolStats> getConnectionPoolStats() {
    return Optional.ofNullable(poolStats);
  }
}
