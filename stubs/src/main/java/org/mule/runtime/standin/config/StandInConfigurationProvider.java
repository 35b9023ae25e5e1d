// Stand-in for the host's configuration provider of an extension: a static one holds one configuration instance over its
// connection provider; a dynamic one creates a new instance on each resolution.
package org.mule.runtime.standin.config;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;

public class StandInConfigurationProvider implements ConfigurationProvider {

  private final String name;
  private final ExtensionModel extensionModel;
  private final boolean dynamic;
  private final ConnectionProvider<?> connectionProvider;
  private final StandInConfigurationInstance instance;

  public StandInConfigurationProvider(String name, ExtensionModel extensionModel, boolean dynamic,
                                      ConnectionProvider<?> connectionProvider) {
    this.name = name;
    this.extensionModel = extensionModel;
    this.dynamic = dynamic;
    this.connectionProvider = connectionProvider;
    this.instance = dynamic ? null : new StandInConfigurationInstance(new Object(), connectionProvider);
  }

  @Override
  public StandInConfigurationInstance get(Event event) {
    return dynamic ? new StandInConfigurationInstance(new Object(), connectionProvider) : instance;
  }

  @Override
  public ExtensionModel getExtensionModel() {
    return extensionModel;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isDynamic() {
    return dynamic;
  }
}
