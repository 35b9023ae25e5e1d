// Stand-in for the host's context handed to configuration contributors while an application's registry is built.
package org.mule.runtime.config.api.spi;

import org.mule.runtime.core.api.MuleContext;

public interface MinimalConfigurationContext {

  MuleContext getMuleContext();

  void registerObject(String name, Object object);
}
