/*
 * Supplies the logging-exporter settings by sending every lookup to a wrapped configuration and
 * filling gaps from a table of string defaults built once in the constructor. String lookups give
 * the delegate the default for the key. If a placeholder cannot be resolved, they log a warning
 * and return that default instead of failing. In scope lookups, only the exporters array is
 * treated specially: each of its elements is wrapped again in a new instance of this class, so
 * per-exporter lookups get the same defaults. Disposal passes through to the delegate.
 */
package org.mule.runtime.logging.otel.impl.configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.ast.api.exception.PropertyNotFoundException;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ExporterArrayElementScope;
import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link ObservabilitySignalConfiguration} decorates a delegate {@link ObservabilitySignalConfiguration} with a set of
 * default values for the logging exporter settings:
 * <ul>
 *     <li>{@link #getConfigurationScopes(String)} wraps each element of the exporters array so that it is also
 *     auto configured</li>
 *     <li>{@link #getStringValue(String)} delegates to the delegate {@link ObservabilitySignalConfiguration} and,
 *     in case the key matches a predefined entry, falls back to that value</li>
 * </ul>
 */
public class OpenTelemetryAutoConfigurableLoggingConfiguration extends AbstractObservabilitySignalConfiguration implements Disposable {

  /**
   * Used both for the unresolved-placeholder warning and as the reporting logger handed to
   * disposeIfNeeded.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenTelemetryAutoConfigurableLoggingConfiguration.class);

  /**
   * Defaults are kept as strings because the default map and getStringValue deal only in strings,
   * so callers receive values such as "1.5" unparsed.
   */
  public static final String DEFAULT_EXPORTER_ENABLED = "false";
  public static final String HTTP_EXPORTER_TYPE = "HTTP";
  public static final String GRPC_EXPORTER_TYPE = "GRPC";

  /**
   * Only one of these two endpoints becomes the endpoint default, chosen in
   * initializeConfigurationValues from the resolved exporter type.
   */
  public static final String DEFAULT_GRPC_EXPORTER_ENDPOINT = "http://localhost:4317";
  public static final String DEFAULT_HTTP_EXPORTER_ENDPOINT = "http://localhost:4318/v1/logs";

  public static final String DEFAULT_BACKOFF_MULTIPLIER = "1.5";
  public static final String DEFAULT_INITIAL_BACKOFF = "1";
  public static final String DEFAULT_MAXIMUM_BACKOFF = "5";
  public static final String DEFAULT_BACKOFF_MAX_ATTEMPTS = "5";

  public static final String DEFAULT_EXPORTER_TYPE = HTTP_EXPORTER_TYPE;
  public static final String DEFAULT_EXPORTER_TIMEOUT = "10000";
  public static final Long DEFAULT_BATCH_SCHEDULE_DELAY_MILLIS = 1000L;
  public static final String DEFAULT_BATCH_QUEUE_SIZE = "2048";
  public static final String DEFAULT_BATCH_MAX_BATCH_SIZE = "512";

  public static final String DEFAULT_SERVICE_NAMESPACE = "mule";
  public static final String DEFAULT_CONTAINER_SERVICE_NAME = "mule-container";

  public static final String DEFAULT_BATCH_BACKPRESSURE_STRATEGY = "BLOCK";

  public static final String DEFAULT_EXPORTER_LEVEL = "INFO";

  public static final String DEFAULT_STATISTICS_LOG_FREQUENCY = "30000";

  public static final String DEFAULT_RESOURCE_INCLUDE_ANYPOINT_METADATA = "true";

  /**
   * Source of every configured value; this class only adds defaults and element wrapping on top of
   * it, and disposes it in dispose.
   */
  private final ObservabilitySignalConfiguration delegate;

  /**
   * Keyed by full property name, filled once during construction and only read afterwards; a key
   * with no entry here gets null as its default.
   */
  private final Map<String, String> defaultConfigurationValues = new HashMap<>();

  // Root key under which the elements of the exporters array resolve their values
  private static final String EXPORTER_ROOT_KEY = "mule.openTelemetry.logging.exporter";

  public OpenTelemetryAutoConfigurableLoggingConfiguration(ObservabilitySignalConfiguration delegate) {
    this.delegate = delegate;
    // Runs inside the constructor so the defaults, including the type-dependent endpoint, exist
    // before any lookup on this instance.
    initializeConfigurationValues();
  }

  @Override
  public String getStringValue(String key) {
    try {
      // The delegate is handed the per-key default, for example "10000" for the exporter timeout;
      // a key missing from the map passes null.
      return delegate.getStringValue(key, defaultConfigurationValues.get(key));
    } catch (PropertyNotFoundException e) {
      // Tolerate a placeholder that can't be resolved by falling back to the default value.
      String defaultValue = defaultConfigurationValues.get(key);
      LOGGER.warn("Could not resolve a configuration-property placeholder for observability key '{}'; falling back to default '{}'. " +
          "If it should resolve, verify the referenced property/env var is set. Cause: {}", key, defaultValue, e.getMessage());
      // For a key with no entry in the map this fallback is null, so the failed lookup surfaces to
      // callers as a missing value rather than an exception.
      return defaultValue;
    }
  }

  @Override
  public List<String> getStringListValue(String key) {
    // Passed through unchanged: list values, key-value maps and scope checks get no defaults from
    // this class.
    return delegate.getStringListValue(key);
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
    // Only this exact key is wrapped; it equals EXPORTER_ROOT_KEY plus ".exporters". Any other key
    // returns the delegate's scopes unwrapped, and the wrapped result comes from Stream.toList, so
    // it is unmodifiable.
    if ("mule.openTelemetry.logging.exporter.exporters".equals(key)) {
      return delegate.getConfigurationScopes(key)
          .stream()
          .map(this::composeArrayElement)
          .toList();
    }

    return delegate.getConfigurationScopes(key);
  }

  private ObservabilitySignalConfiguration composeArrayElement(ObservabilitySignalConfiguration child) {
    // Each element gets its own instance, whose constructor rebuilds the default map, so the
    // endpoint default follows that element's own type: an element typed GRPC gets port 4317 while
    // a sibling typed HTTP gets the /v1/logs endpoint.
    return new OpenTelemetryAutoConfigurableLoggingConfiguration(
                                                                 new ExporterArrayElementScope(child,
                                                                                               EXPORTER_ROOT_KEY));
  }

  private void initializeConfigurationValues() {
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.enabled", DEFAULT_EXPORTER_ENABLED);
    // The type default is stored before the lookup below, so it is already in the map when that
    // lookup runs.
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.type", GRPC_EXPORTER_TYPE);

    // The endpoint default is fixed here once per instance, and equals is case-sensitive, so a
    // resolved type of "grpc" does not match GRPC and selects the HTTP endpoint.
    if (this.getStringValue("mule.openTelemetry.logging.exporter.type", HTTP_EXPORTER_TYPE).equals(GRPC_EXPORTER_TYPE)) {
      defaultConfigurationValues
          .put("mule.openTelemetry.logging.exporter.endpoint", DEFAULT_GRPC_EXPORTER_ENDPOINT);
    } else {
      defaultConfigurationValues
          .put("mule.openTelemetry.logging.exporter.endpoint", DEFAULT_HTTP_EXPORTER_ENDPOINT);
    }
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.timeout", DEFAULT_EXPORTER_TIMEOUT);

    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.backoff.multiplier", DEFAULT_BACKOFF_MULTIPLIER);
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.backoff.initial", DEFAULT_INITIAL_BACKOFF);
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.backoff.maximum", DEFAULT_MAXIMUM_BACKOFF);
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.backoff.maxAttempts", DEFAULT_BACKOFF_MAX_ATTEMPTS);

    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.metricsLogFrequency", DEFAULT_STATISTICS_LOG_FREQUENCY);

    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.batch.queueSize", DEFAULT_BATCH_QUEUE_SIZE);
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.batch.maxSize", DEFAULT_BATCH_MAX_BATCH_SIZE);
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.batch.backPressure.strategy",
                                   DEFAULT_BATCH_BACKPRESSURE_STRATEGY);

    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.resource.service.namespace", DEFAULT_SERVICE_NAMESPACE);
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.resource.container.service.name",
                                   DEFAULT_CONTAINER_SERVICE_NAME);
    // The container namespace reuses the same "mule" value as the service namespace.
    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.resource.container.service.namespace",
                                   DEFAULT_SERVICE_NAMESPACE);

    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.level", DEFAULT_EXPORTER_LEVEL);

    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.tls.certificatesStrategy", "CERTIFICATES_PATH");

    defaultConfigurationValues.put("mule.openTelemetry.logging.exporter.resource.includeAnypointMetadata",
                                   DEFAULT_RESOURCE_INCLUDE_ANYPOINT_METADATA);
  }

  @Override
  public void dispose() {
    // Only the delegate is disposed; the element wrappers returned by getConfigurationScopes are
    // not tracked here.
    if (delegate != null) {
      LifecycleUtils.disposeIfNeeded(delegate, LOGGER);
    }
  }

}
