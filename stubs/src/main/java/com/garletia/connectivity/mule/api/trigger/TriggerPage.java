// Stand-in for the interpreter API: one page of trigger items.
package com.garletia.connectivity.mule.api.trigger;

import java.util.List;

public class TriggerPage {

  private final List<TriggerItem> items;
  private final NextData nextData;

  public TriggerPage(List<TriggerItem> items, NextData nextData) {
    this.items = items;
    this.nextData = nextData;
  }

  public List<TriggerItem> getItems() {
    return items;
  }

  public NextData getNextData() {
    return nextData;
  }
}
