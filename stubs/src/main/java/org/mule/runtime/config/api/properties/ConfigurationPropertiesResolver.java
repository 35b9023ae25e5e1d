// Stand-in for the host's configuration properties resolver: resolves the ${...} placeholders of a value.
package org.mule.runtime.config.api.properties;

public interface ConfigurationPropertiesResolver {

  String apply(String value);
}
