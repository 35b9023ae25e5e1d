// Stand-in for the host's application: a registry holding the context, the registry itself, a notification manager
// with its dispatcher, an expression manager and a component locator. initialise creates the bootstrap objects the
// parts register as META-INF/services/org.mule.runtime.api.lifecycle.Initialisable, registers and injects them, and
// initialises them.
package org.mule.runtime.core.internal.context;

import java.util.ServiceLoader;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;
import org.mule.runtime.core.internal.component.SimpleConfigurationComponentLocator;
import org.mule.runtime.core.internal.context.notification.SimpleNotificationDispatcher;
import org.mule.runtime.core.internal.el.SimpleExpressionManager;
import org.mule.runtime.core.internal.registry.SimpleRegistry;

public class SimpleMuleContext implements MuleContext {

  private final ServerNotificationManager notificationManager = new ServerNotificationManager();
  private final SimpleRegistry registry = new SimpleRegistry();

  public SimpleMuleContext() {
    registry.registerObject("_muleContext", this);
    registry.registerObject("_muleRegistry", registry);
    registry.registerObject("_muleNotificationDispatcher", new SimpleNotificationDispatcher(notificationManager));
    registry.registerObject("_muleExpressionManager", new SimpleExpressionManager());
    registry.registerObject("_muleConfigurationComponentLocator", new SimpleConfigurationComponentLocator(registry));
  }

  public void initialise() throws InitialisationException {
    for (Initialisable bootstrapObject : ServiceLoader.load(Initialisable.class, SimpleMuleContext.class.getClassLoader())) {
      registry.registerObject(bootstrapObject.getClass().getName(), registry.inject(bootstrapObject));
      bootstrapObject.initialise();
    }
  }

  @Override
  public ServerNotificationManager getNotificationManager() {
    return notificationManager;
  }

  public SimpleRegistry getRegistry() {
    return registry;
  }

  public void dispose() {
    notificationManager.dispose();
  }
}
