package org.mule.runtime.module.observability.configuration;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;

/**
 * One element of an exporters array seen as a whole exporter configuration: the keys under {@code rootKey} are answered
 * by the element scope, every other key is unset.
 */
public class ExporterArrayElementScope extends AbstractObservabilitySignalConfiguration {

  private final ObservabilitySignalConfiguration child;
  private final String rootPrefix;

  /**
   * @param child   the element scope, as returned by {@link ObservabilitySignalConfiguration#getConfigurationScopes(String)}.
   * @param rootKey the key the exporter settings live under, for example {@code mule.openTelemetry.logging.exporter}.
   */
  public ExporterArrayElementScope(ObservabilitySignalConfiguration child, String rootKey) {
    this.child = child;
    this.rootPrefix = rootKey + ".";
  }

  private boolean inScope(String key) {
    return key != null && key.startsWith(rootPrefix);
  }

  @Override
  public String getStringValue(String key) {
    return inScope(key) ? child.getStringValue(key) : null;
  }

  @Override
  public List<String> getStringListValue(String key) {
    return inScope(key) ? child.getStringListValue(key) : null;
  }

  @Override
  public Path getPathValue(String key, Path defaultValue) {
    return inScope(key) ? child.getPathValue(key, defaultValue) : defaultValue;
  }

  @Override
  public Map<String, String> getKeyValues(String key, KeyValueParser.KeyValueType keyValueType,
                                          Map<String, String> defaultKeyValues) {
    return inScope(key) ? child.getKeyValues(key, keyValueType, defaultKeyValues) : defaultKeyValues;
  }

  @Override
  public boolean hasConfigurationScopes(String key) {
    return inScope(key) && child.hasConfigurationScopes(key);
  }

  @Override
  public List<ObservabilitySignalConfiguration> getConfigurationScopes(String key) {
    return inScope(key) ? child.getConfigurationScopes(key) : Collections.emptyList();
  }

  @Override
  public void doOnConfigurationChanged(Runnable doOnConfigurationChanged) {
    child.doOnConfigurationChanged(doOnConfigurationChanged);
  }

  @Override
  public Optional<DeployableArtifactDescriptor> getDeployableArtifactDescriptor(ClassLoader classLoader) {
    return child.getDeployableArtifactDescriptor(classLoader);
  }
}
