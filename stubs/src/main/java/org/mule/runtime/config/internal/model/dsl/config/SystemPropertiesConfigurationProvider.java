// Stand-in for the host's provider of system properties (then environment variables) to placeholder resolution.
package org.mule.runtime.config.internal.model.dsl.config;

import org.mule.runtime.config.api.properties.ConfigurationPropertiesProvider;

public class SystemPropertiesConfigurationProvider implements ConfigurationPropertiesProvider {

  @Override
  public String getConfigurationProperty(String name) {
    String value = System.getProperty(name);
    return value != null ? value : System.getenv(name);
  }

  @Override
  public String getDescription() {
    return "System properties";
  }
}
