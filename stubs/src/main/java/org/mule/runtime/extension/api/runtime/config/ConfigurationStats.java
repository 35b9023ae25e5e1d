// Stand-in for the host's statistics of a configuration instance.
package org.mule.runtime.extension.api.runtime.config;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionPoolStats;

public interface ConfigurationStats {

  long getLastUsedMillis();

  int getActiveComponents();

  long getLastConnectionAttemptMillis();

  long getLastSuccessfulConnectionMillis();

  long getLastConnectionErrorMillis();

  Optional<Throwable> getLastConnectionError();

  Optional<ConnectionPoolStats> getConnectionPoolStats();
}
