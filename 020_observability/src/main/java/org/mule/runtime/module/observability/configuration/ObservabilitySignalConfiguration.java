package org.mule.runtime.module.observability.configuration;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;

/**
 * The configuration of an observability signal (tracing, metrics, logging): values by dotted key, typed getters and the
 * scopes of the arrays it declares.
 */
public interface ObservabilitySignalConfiguration {

  String getStringValue(String key);

  String getStringValue(String key, String defaultValue);

  List<String> getStringListValue(String key);

  List<String> getStringListValue(String key, List<String> defaultValue);

  Path getPathValue(String key);

  Path getPathValue(String key, Path defaultValue);

  boolean getBooleanValue(String key);

  boolean getBooleanValue(String key, boolean defaultValue);

  Integer getIntValue(String key);

  Integer getIntValue(String key, Integer defaultValue);

  Long getLongValue(String key);

  Long getLongValue(String key, Long defaultValue);

  Double getDoubleValue(String key);

  Double getDoubleValue(String key, Double defaultValue);

  Duration getSecondsDurationValue(String key);

  Duration getSecondsDurationValue(String key, Duration defaultValue);

  byte[] getBytesFromBase64Value(String key);

  byte[] getBytesFromBase64Value(String key, byte[] defaultValue);

  Map<String, String> getKeyValues(String key, KeyValueParser.KeyValueType keyValueType);

  Map<String, String> getKeyValues(String key, KeyValueParser.KeyValueType keyValueType, Map<String, String> defaultKeyValues);

  /**
   * Registers an action to run when the configuration changes.
   */
  void doOnConfigurationChanged(Runnable doOnConfigurationChanged);

  Optional<DeployableArtifactDescriptor> getDeployableArtifactDescriptor(ClassLoader classLoader);

  /**
   * The elements of the {@code rootKey + ".exporters"} array.
   */
  List<ObservabilitySignalConfiguration> getExporterScopes(String rootKey);

  boolean hasExporterScopes(String rootKey);

  /**
   * @param key the full key of an array (for example {@code mule.openTelemetry.logging.exporter.exporters}).
   * @return whether the key holds an array whose elements can be read as scopes.
   * @throws UnsupportedOperationException when this configuration has no scopes at all.
   */
  default boolean hasConfigurationScopes(String key) {
    throw new UnsupportedOperationException("Configuration scopes are not supported by this configuration");
  }

  /**
   * One configuration per element of the array at {@code key}, in order; empty when the key holds no array. Each element
   * answers the keys of the array ({@code key + ".x"}) and those of its parent ({@code parent(key) + ".x"}) from its own
   * entries.
   *
   * @throws UnsupportedOperationException when this configuration has no scopes at all.
   */
  default List<ObservabilitySignalConfiguration> getConfigurationScopes(String key) {
    throw new UnsupportedOperationException("Configuration scopes are not supported by this configuration");
  }
}
