// Stand-in for the host's notification manager: maps listener interfaces to the notification types they receive and
// routes each fired notification to every registered listener that implements an interface mapped to the
// notification's type. Synchronous notifications are delivered on the firing thread, the others on one daemon thread.
package org.mule.runtime.core.api.context.notification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerNotificationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerNotificationManager.class);

  private final Map<Class<? extends NotificationListener>, Set<Class<? extends Notification>>> interfaceToTypes =
      new LinkedHashMap<>();
  private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean dynamic;
  private ExecutorService asyncDelivery;

  public synchronized Map<Class<? extends NotificationListener>, Set<Class<? extends Notification>>> getInterfaceToTypes() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(interfaceToTypes));
  }

  public synchronized void addInterfaceToType(Class<? extends NotificationListener> iface,
                                              Class<? extends Notification> type) {
    interfaceToTypes.computeIfAbsent(iface, k -> new LinkedHashSet<>()).add(type);
  }

  public boolean isNotificationDynamic() {
    return dynamic;
  }

  public void setNotificationDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }

  public void addListener(NotificationListener<?> listener) {
    listeners.add(listener);
  }

  public void fireNotification(Notification notification) {
    for (NotificationListener listener : listeners) {
      if (receives(listener, notification)) {
        if (notification.isSynchronous()) {
          deliver(listener, notification);
        } else {
          asyncDelivery().execute(() -> deliver(listener, notification));
        }
      }
    }
  }

  private synchronized boolean receives(NotificationListener listener, Notification notification) {
    for (Map.Entry<Class<? extends NotificationListener>, Set<Class<? extends Notification>>> mapping : interfaceToTypes
        .entrySet()) {
      if (mapping.getKey().isInstance(listener)) {
        for (Class<? extends Notification> type : mapping.getValue()) {
          if (type.isInstance(notification)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private void deliver(NotificationListener listener, Notification notification) {
    try {
      listener.onNotification(notification);
    } catch (RuntimeException e) {
      LOGGER.warn("Listener " + listener + " failed on " + notification.getEventName(), e);
    }
  }

  private synchronized ExecutorService asyncDelivery() {
    if (asyncDelivery == null) {
      asyncDelivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "notifications");
        thread.setDaemon(true);
        return thread;
      });
    }
    return asyncDelivery;
  }

  public synchronized void dispose() {
    listeners.clear();
    if (asyncDelivery != null) {
      asyncDelivery.shutdownNow();
      asyncDelivery = null;
    }
  }
}
