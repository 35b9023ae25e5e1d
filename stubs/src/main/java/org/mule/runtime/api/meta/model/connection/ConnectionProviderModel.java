// Stand-in for the host extension model: a connection provider of an extension.
package org.mule.runtime.api.meta.model.connection;

import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public interface ConnectionProviderModel extends ParameterizedModel {

  ConnectionManagementType getConnectionManagementType();

  boolean supportsConnectivityTesting();
}
