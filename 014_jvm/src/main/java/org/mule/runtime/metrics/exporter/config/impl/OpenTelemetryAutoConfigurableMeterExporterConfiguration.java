/*
 * Wraps a meter exporter configuration so that string reads of the
 * mule.openTelemetry.meter.exporter keys fall back to fixed defaults when the wrapped
 * configuration has no value. Only getStringValue consults the defaults map; lists, paths,
 * key-value maps and scope checks go to the delegate as they are. For the exporters array, each
 * element is wrapped in a new instance of this class, so every element reads the same root-level
 * defaults. Change listeners and disposal are forwarded to the delegate.
 */
package org.mule.runtime.metrics.exporter.config.impl;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.ast.api.exception.PropertyNotFoundException;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ExporterArrayElementScope;
import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a meter exporter configuration with the defaults of the {@code mule.openTelemetry.meter.exporter.*} keys; each
 * element of the exporters array gets the same defaults.
 */
public class OpenTelemetryAutoConfigurableMeterExporterConfiguration extends AbstractObservabilitySignalConfiguration
    implements Disposable {

  private static final Logger LOGGER = LoggerFactory.getLogger(OpenTelemetryAutoConfigurableMeterExporterConfiguration.class);

  private static final String EXPORTER_ROOT_KEY = "mule.openTelemetry.meter.exporter";
  private static final String EXPORTERS_KEY = EXPORTER_ROOT_KEY + ".exporters";

  public static final String GRPC_EXPORTER_TYPE = "GRPC";
  public static final String DEFAULT_GRPC_EXPORTER_ENDPOINT = "http://localhost:4317";
  public static final String DEFAULT_HTTP_EXPORTER_ENDPOINT = "http://localhost:4318/v1/metrics";

  private final ObservabilitySignalConfiguration delegate;
  /**
   * Keyed by full property name and filled once in the constructor; any key missing from the map
   * defaults to null.
   */
  private final Map<String, String> defaultConfigurationValues = new HashMap<>();

  public OpenTelemetryAutoConfigurableMeterExporterConfiguration(ObservabilitySignalConfiguration delegate) {
    this.delegate = delegate;
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".enabled", "false");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".type", GRPC_EXPORTER_TYPE);
    // This reads the type through getStringValue while the map is still being filled, which is why
    // .type is put before .endpoint. A missing type resolves to GRPC and gets port 4317, while a
    // type of HTTP gets the 4318 metrics path.
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".endpoint",
                                   GRPC_EXPORTER_TYPE.equals(getStringValue(EXPORTER_ROOT_KEY + ".type"))
                                       ? DEFAULT_GRPC_EXPORTER_ENDPOINT
                                       : DEFAULT_HTTP_EXPORTER_ENDPOINT);
    // In milliseconds, the unit OpenTelemetryMeterExporterTransport applies to the timeout.
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".timeout", "10000");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".interval", "60");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".aggregationTemporality", "CUMULATIVE");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".histogram.aggregation", "EXPLICIT_BUCKET_HISTOGRAM");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".tls.certificatesStrategy", "CERTIFICATES_PATH");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".jvmMetrics.enabled", "true");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".resource.service.name", "mule-container");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".resource.service.namespace", "mule");
    defaultConfigurationValues.put(EXPORTER_ROOT_KEY + ".resource.includeAnypointMetadata", "true");
  }

  @Override
  public String getStringValue(String key) {
    try {
      // The delegate resolves the key and falls back to the default it is given. A
      // PropertyNotFoundException from an unresolved placeholder is caught, so the default still
      // applies.
      return delegate.getStringValue(key, defaultConfigurationValues.get(key));
    } catch (PropertyNotFoundException e) {
      // Logged at warn and answered with the default, which is null for a key that has no entry in
      // the map.
      String defaultValue = defaultConfigurationValues.get(key);
      LOGGER.warn("Could not resolve a configuration-property placeholder for observability key '{}'; falling back to default '{}'. Cause: {}",
                  key, defaultValue, e.getMessage());
      return defaultValue;
    }
  }

  @Override
  public List<String> getStringListValue(String key) {
    return delegate.getStringListValue(key);
  }

  @Override
  public Path getPathValue(String key, Path defaultValue) {
    return delegate.getPathValue(key, defaultValue);
  }

  @Override
  public Map<String, String> getKeyValues(String key, KeyValueParser.KeyValueType keyValueType,
                                          Map<String, String> defaultKeyValues) {
    return delegate.getKeyValues(key, keyValueType, defaultKeyValues);
  }

  @Override
  public boolean hasConfigurationScopes(String key) {
    return delegate.hasConfigurationScopes(key);
  }

  @Override
  public List<ObservabilitySignalConfiguration> getConfigurationScopes(String key) {
    // Only the exporters key gets per-element defaults; any other scope key returns the delegate's
    // children without them.
    if (EXPORTERS_KEY.equals(key)) {
      // Each element is scoped with ExporterArrayElementScope under the root key and then wrapped,
      // so its string reads share this defaults map. toList makes the returned list unmodifiable.
      return delegate.getConfigurationScopes(key).stream()
          .map(child -> (ObservabilitySignalConfiguration) new OpenTelemetryAutoConfigurableMeterExporterConfiguration(new ExporterArrayElementScope(child,
                                                                                                                                                   EXPORTER_ROOT_KEY)))
          .toList();
    }
    return delegate.getConfigurationScopes(key);
  }

  @Override
  public void doOnConfigurationChanged(Runnable doOnConfigurationChanged) {
    // Listeners are registered on the delegate and the defaults map is never rebuilt, so the
    // endpoint default keeps the type seen at construction.
    delegate.doOnConfigurationChanged(doOnConfigurationChanged);
  }

  @Override
  public Optional<DeployableArtifactDescriptor> getDeployableArtifactDescriptor(ClassLoader classLoader) {
    return delegate.getDeployableArtifactDescriptor(classLoader);
  }

  @Override
  public void dispose() {
    // This wrapper owns its delegate: disposing the wrapper disposes the delegate too.
    LifecycleUtils.disposeIfNeeded(delegate, LOGGER);
  }
}
