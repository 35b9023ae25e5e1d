// Stand-in for the host's configuration provider: gives the configuration instance for an event (static or dynamic).
package org.mule.runtime.extension.api.runtime.config;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.meta.model.ExtensionModel;

public interface ConfigurationProvider {

  ConfigurationInstance get(Event event);

  ExtensionModel getExtensionModel();

  String getName();

  boolean isDynamic();
}
