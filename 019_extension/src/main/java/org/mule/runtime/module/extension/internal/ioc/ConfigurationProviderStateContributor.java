package org.mule.runtime.module.extension.internal.ioc;

import org.mule.runtime.config.api.spi.MinimalConfigurationContext;
import org.mule.runtime.config.api.spi.MinimalConfigurationContributor;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderListener;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderStateRegistry;

/**
 * Registers a {@link ConfigurationProviderStateRegistry} of its own in each application registry, where the application's
 * configuration providers find it among their {@link ConfigurationProviderListener}s.
 */
public class ConfigurationProviderStateContributor implements MinimalConfigurationContributor {

  @Override
  public void contribute(MinimalConfigurationContext context) {
    context.registerObject("_muleConfigurationProviderStateRegistry", new ConfigurationProviderStateRegistry());
  }
}
