// Stand-in for the host's configuration properties provider: the value of a property name, or null when it has none.
package org.mule.runtime.config.api.properties;

public interface ConfigurationPropertiesProvider {

  String getConfigurationProperty(String name);

  String getDescription();
}
