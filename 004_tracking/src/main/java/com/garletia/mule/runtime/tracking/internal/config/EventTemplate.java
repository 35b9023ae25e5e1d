/*
 * Holds the string metadata of a template element; it can be set either directly as a map or from
 * a collection of map entries.
 */
package com.garletia.mule.runtime.tracking.internal.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.dsl.api.component.MapEntry;

public class EventTemplate extends AbstractComponent {

  private Map<String, String> metaData;

  public Map<String, String> getMetaData() {
    return metaData;
  }

  public final void setMetaData(final Map<String, String> metaData) {
    this.metaData = metaData;
  }

  /**
   * Copies the entries into a new HashMap, so a duplicate key keeps the later value: entries (a,1)
   * then (a,2) give {a=2}. A null collection throws in the loop.
   */
  public void setMetaDataCollection(Collection<MapEntry<String, String>> metaDataCollection) {
    HashMap<String, String> result = new HashMap<>();

    for (MapEntry<String, String> entry : metaDataCollection) {
      result.put(entry.getKey(), entry.getValue());
    }

    setMetaData(result);
  }

}
