/*
 * Registers a connection manager and a connectivity tester factory with the minimal configuration
 * context, each under a fixed key by which other components can look it up.
 */
package org.mule.runtime.connectivity.internal.ioc;

import org.mule.runtime.config.api.spi.MinimalConfigurationContext;
import org.mule.runtime.config.api.spi.MinimalConfigurationContributor;
import org.mule.runtime.connectivity.internal.connection.DefaultConnectionManager;
import org.mule.runtime.connectivity.internal.connection.DefaultConnectivityTesterFactory;
import org.mule.runtime.core.api.MuleContext;

/**
 * Contributes all the objects required by the Connectivity feature to the IoC container.
 */
public class ConnectivityConfigurationContributor implements MinimalConfigurationContributor {

  /**
   * {@inheritDoc}
   */
  @Override
  public void contribute(MinimalConfigurationContext context) throws Exception {
    // The MuleContext is needed only by the connection manager; the tester factory is built
    // without arguments.
    MuleContext muleContext = context.getMuleContext();
    context.registerObject("_muleConnectionManager", new DefaultConnectionManager(muleContext));
    context.registerObject("_muleConnectivityTesterFactory", new DefaultConnectivityTesterFactory());
  }
}
