// Stand-in for the host's placeholder resolver: replaces each ${name} of a value with the provider's property, else the
// parent resolver's; a placeholder that none resolves throws PropertyNotFoundException. Null in gives null out.
package org.mule.runtime.config.internal.model.dsl.config;

import java.util.Optional;

import org.mule.runtime.ast.api.exception.PropertyNotFoundException;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesProvider;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolver;

public class DefaultConfigurationPropertiesResolver implements ConfigurationPropertiesResolver {

  private static final String PREFIX = "${";
  private static final String SUFFIX = "}";

  private final Optional<ConfigurationPropertiesResolver> parentResolver;
  private final ConfigurationPropertiesProvider provider;

  public DefaultConfigurationPropertiesResolver(Optional<ConfigurationPropertiesResolver> parentResolver,
                                                ConfigurationPropertiesProvider provider) {
    this.parentResolver = parentResolver;
    this.provider = provider;
  }

  @Override
  public String apply(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    int from = 0;
    int start;
    while ((start = value.indexOf(PREFIX, from)) >= 0) {
      int end = value.indexOf(SUFFIX, start + PREFIX.length());
      if (end < 0) {
        break;
      }
      result.append(value, from, start);
      result.append(resolvePlaceholder(value.substring(start + PREFIX.length(), end)));
      from = end + SUFFIX.length();
    }
    result.append(value.substring(from));
    return result.toString();
  }

  private String resolvePlaceholder(String name) {
    String resolved = provider.getConfigurationProperty(name);
    if (resolved != null) {
      return apply(resolved);
    }
    if (parentResolver.isPresent()) {
      return parentResolver.get().apply(PREFIX + name + SUFFIX);
    }
    throw new PropertyNotFoundException("Couldn't find configuration property value for key " + PREFIX + name + SUFFIX
        + " from properties provider " + provider.getDescription());
  }
}
