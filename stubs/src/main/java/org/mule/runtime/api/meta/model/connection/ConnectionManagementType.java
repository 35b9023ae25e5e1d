// Stand-in for the host extension model: how the host manages connections of a provider.
package org.mule.runtime.api.meta.model.connection;

public enum ConnectionManagementType {
  POOLING, CACHED, NONE
}
