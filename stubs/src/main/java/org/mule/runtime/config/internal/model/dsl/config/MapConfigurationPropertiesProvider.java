// Stand-in for the host's provider of a fixed map of properties to placeholder resolution.
package org.mule.runtime.config.internal.model.dsl.config;

import java.util.Map;

import org.mule.runtime.config.api.properties.ConfigurationPropertiesProvider;

public class MapConfigurationPropertiesProvider implements ConfigurationPropertiesProvider {

  private final Map<String, String> properties;
  private final String description;

  public MapConfigurationPropertiesProvider(Map<String, String> properties, String description) {
    this.properties = properties;
    this.description = description;
  }

  @Override
  public String getConfigurationProperty(String name) {
    return properties.get(name);
  }

  @Override
  public String getDescription() {
    return description;
  }
}
