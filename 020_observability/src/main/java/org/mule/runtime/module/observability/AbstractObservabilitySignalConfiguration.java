/*
 * Base configuration that derives every typed getter from getStringValue, so a subclass only needs
 * a string lookup. A null string means unset and yields the caller's default, while a value that
 * does not parse throws instead of falling back. Lists, scopes and change listeners are
 * unsupported or empty unless a subclass overrides them. It also finds a deployable artifact
 * descriptor through a class loader.
 */
package org.mule.runtime.module.observability;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.api.annotation.NoExtend;
import org.mule.runtime.module.artifact.api.classloader.MuleDeployableArtifactClassLoader;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

@NoExtend
public abstract class AbstractObservabilitySignalConfiguration implements ObservabilitySignalConfiguration {

  @Override
  public String getStringValue(String key, String defaultValue) {
    // Only null falls back to the default; an empty string is returned as is.
    String value = getStringValue(key);
    if (value != null) {
      return value;
    } else {
      return defaultValue;
    }
  }

  @Override
  public List<String> getStringListValue(String key) {
    // Subclasses that read lists override this; the default-taking overload relies on it.
    throw new UnsupportedOperationException("List values are not supported by this implementation");
  }

  @Override
  public List<String> getStringListValue(String key, List<String> defaultValue) {
    List<String> value = getStringListValue(key);
    if (value != null) {
      return value;
    } else {
      return defaultValue;
    }
  }

  @Override
  public Path getPathValue(String key) {
    return getPathValue(key, null);
  }

  @Override
  public Path getPathValue(String key, Path defaultValue) {
    String value = getStringValue(key);
    if (value != null) {
      // Relative paths stay relative here; subclasses may make them absolute.
      return Path.of(value);
    } else {
      return defaultValue;
    }
  }

  @Override
  public boolean getBooleanValue(String key) {
    return getBooleanValue(key, false);
  }

  @Override
  public boolean getBooleanValue(String key, boolean defaultValue) {
    String value = getStringValue(key);
    if (value != null) {
      // Any text other than "true", ignoring case, gives false, e.g. "yes" gives false.
      return Boolean.parseBoolean(value);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Integer getIntValue(String key) {
    return getIntValue(key, null);
  }

  @Override
  public Integer getIntValue(String key, Integer defaultValue) {
    String value = getStringValue(key);
    if (value != null) {
      // Non-numeric text throws NumberFormatException rather than returning the default.
      return Integer.parseInt(value);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Long getLongValue(String key) {
    return getLongValue(key, null);
  }

  @Override
  public Long getLongValue(String key, Long defaultValue) {
    String value = getStringValue(key);
    if (value != null) {
      return Long.parseLong(value);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Double getDoubleValue(String key) {
    return getDoubleValue(key, null);
  }

  @Override
  public Double getDoubleValue(String key, Double defaultValue) {
    String value = getStringValue(key);
    if (value != null) {
      return Double.parseDouble(value);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Duration getSecondsDurationValue(String key) {
    return getSecondsDurationValue(key, null);
  }

  @Override
  public Duration getSecondsDurationValue(String key, Duration defaultValue) {
    // The value is whole seconds, e.g. "30" gives a 30-second Duration.
    Long value = getLongValue(key);
    if (value != null) {
      return Duration.ofSeconds(value);
    } else {
      return defaultValue;
    }
  }

  @Override
  public byte[] getBytesFromBase64Value(String key) {
    return getBytesFromBase64Value(key, null);
  }

  @Override
  public byte[] getBytesFromBase64Value(String key, byte[] defaultValue) {
    String base64String = getStringValue(key);
    if (base64String != null) {
      // Uses the basic Base64 decoder; invalid input throws IllegalArgumentException.
      return Base64.getDecoder().decode(base64String);
    } else {
      return defaultValue;
    }
  }

  @Override
  public Map<String, String> getKeyValues(String key, KeyValueParser.KeyValueType keyValueType) {
    return getKeyValues(key, keyValueType, Map.of());
  }

  @Override
  public Map<String, String> getKeyValues(String key, KeyValueParser.KeyValueType keyValueType,
                                          Map<String, String> defaultKeyValues) {
    String keyValuesString = getStringValue(key);
    if (keyValuesString != null) {
      // The format is chosen by keyValueType; when the key is unset the defaults are returned
      // untouched.
      return KeyValueParser.parse(keyValuesString, keyValueType);
    } else {
      return defaultKeyValues;
    }
  }

  /**
   * No-op: this base class never reports changes, so listeners are dropped.
   */
  @Override
  public void doOnConfigurationChanged(Runnable doOnConfigurationChanged) {

  }

  @Override
  public Optional<DeployableArtifactDescriptor> getDeployableArtifactDescriptor(ClassLoader classLoader) {
    // A descriptor is returned only when the loader is a Mule deployable artifact class loader
    // whose descriptor is a DeployableArtifactDescriptor.
    if (classLoader instanceof MuleDeployableArtifactClassLoader
        && ((MuleDeployableArtifactClassLoader) classLoader)
            .getArtifactDescriptor() instanceof DeployableArtifactDescriptor) {
      return Optional
          .of((DeployableArtifactDescriptor) ((MuleDeployableArtifactClassLoader) classLoader).getArtifactDescriptor());
    }
    return Optional.empty();
  }

  @Override
  public List<ObservabilitySignalConfiguration> getExporterScopes(String rootKey) {
    // No scopes by default, matching hasExporterScopes.
    return Collections.emptyList();
  }

  @Override
  public boolean hasExporterScopes(String rootKey) {
    return false;
  }

  @Override
  public boolean hasConfigurationScopes(String key) {
    return false;
  }

  @Override
  public List<ObservabilitySignalConfiguration> getConfigurationScopes(String key) {
    return Collections.emptyList();
  }
}
