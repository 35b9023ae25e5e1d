package org.mule.runtime.module.observability.configuration;

/**
 * Resolves the {@code ${...}} placeholders of a configuration value.
 */
public interface ObservabilitySignalConfigurationPropertyResolver {

  String resolve(String value);
}
