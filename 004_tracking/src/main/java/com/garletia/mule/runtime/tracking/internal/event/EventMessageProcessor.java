package com.garletia.mule.runtime.tracking.internal.event;

import com.garletia.mule.runtime.tracking.api.event.AbstractEventNotificationFiringMessageProcessor;
import com.garletia.mule.runtime.tracking.api.event.EventNotification;
import com.garletia.mule.runtime.tracking.internal.config.EventTemplate;
import com.garletia.mule.runtime.tracking.internal.i18n.TrackingMessages;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.dsl.api.component.MapEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMessageProcessor extends AbstractEventNotificationFiringMessageProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger("com.garletia.mule.runtime.tracking");

  @Inject
  private Registry registry;
  protected String name;
  protected Map<String, String> metaData = new HashMap<>();
  protected String inherits;


  @Override
  protected final EventNotification createNotification(final CoreEvent muleEvent) {

    // Copies the configured entries so that adding inherited ones never changes this processor's
    // own map.
    Map<String, String> allMetaData = new HashMap<>(metaData);
    Map<String, String> expandedMetaDatas = new HashMap<>();

    if (inherits != null) {
      try {
        Optional<EventTemplate> template = registry.lookupByName(inherits);
        if (!template.isPresent()) {
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn(TrackingMessages.nonExistingInheritedTemplate(inherits).toString());
          }
        } else {
          // Inherited entries only fill keys the local ones lack, so a key that both define keeps
          // the local value.
          template.get().getMetaData().forEach(allMetaData::putIfAbsent);
        }
      } catch (Exception e) {
        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn(TrackingMessages.exceptionWhileAccessingInheritedTemplate(inherits).toString(), e);
        }
      }
    }

    for (Map.Entry<String, String> entry : allMetaData.entrySet()) {
      // Keys and values are trimmed before expansion, so keys that differ only by surrounding
      // spaces end up as one entry, and which value survives then depends on the order of the
      // map's entries.
      String key = StringUtils.trim(entry.getKey());
      String value = StringUtils.trim(entry.getValue());

      // Each value is resolved against the current event, so the same template can yield different
      // metadata per message.
      expandedMetaDatas.put(key, extractValue(value, muleEvent));
    }

    // Custom events carry no id, so null is passed in its place.
    return createNotification(muleEvent, this.name, null, expandedMetaDatas);
  }

  /**
   * @param name the name of the custom event
   */
  public final void setEventName(final String name) {
    this.name = name;
  }

  /**
   * @param metaData the meta data key/expression map. the key must be a
   *        string and the expression can be either a plain string or any mule
   *        expression
   */
  public void setMetaData(final Map<String, String> metaData) {
    this.metaData = metaData;
  }

  public void setMetaDataCollection(Collection<MapEntry<String, String>> metaDataCollection) {
    // When the collection holds a key more than once, the last entry for it wins.
    Map<String, String> result = new HashMap<>();
    for (MapEntry<String, String> entry : metaDataCollection) {
      result.put(entry.getKey(), entry.getValue());
    }

    setMetaData(result);
  }

  public final void setInherits(final String inherits) {
    this.inherits = inherits;
  }
}
