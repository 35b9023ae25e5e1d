package org.mule.runtime.module.observability;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.config.api.properties.ConfigurationPropertiesProvider;
import org.slf4j.Logger;

/**
 * The deployment properties of an artifact as seen by a runtime-level observability setting: such a setting may not take
 * its value from an artifact's deployment, so a placeholder that names a deployment property is warned about (once per
 * name) and left to the next resolver.
 */
class WarningDeploymentPropertiesProvider implements ConfigurationPropertiesProvider {

  private final Map<String, String> deploymentProperties;
  private final String description;
  private final String artifactId;
  private final Logger logger;
  private final Set<String> warned = ConcurrentHashMap.newKeySet();

  WarningDeploymentPropertiesProvider(Map<String, String> deploymentProperties, String description, String artifactId,
                                      Logger logger) {
    this.deploymentProperties = deploymentProperties;
    this.description = description;
    this.artifactId = artifactId;
    this.logger = logger;
  }

  @Override
  public String getConfigurationProperty(String name) {
    if (deploymentProperties.containsKey(name) && warned.add(name)) {
      logger.warn("Deployment property '{}' of artifact '{}' is ignored: runtime-level observability settings cannot be set by a deployment.",
                  name, artifactId);
    }
    return null;
  }

  @Override
  public String getDescription() {
    return description;
  }
}
