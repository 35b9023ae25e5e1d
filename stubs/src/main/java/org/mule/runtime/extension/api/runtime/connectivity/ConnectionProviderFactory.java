// Stand-in for the host extension API: creates the connection providers of one provider model.
package org.mule.runtime.extension.api.runtime.connectivity;

import org.mule.runtime.api.connection.ConnectionProvider;

public interface ConnectionProviderFactory<C> {

  ConnectionProvider<C> newInstance();

  Class<? extends ConnectionProvider> getObjectType();
}
