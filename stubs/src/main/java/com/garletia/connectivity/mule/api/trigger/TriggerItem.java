// Stand-in for the interpreter API: one item a trigger found: value, identity and watermark.
package com.garletia.connectivity.mule.api.trigger;

public class TriggerItem {

  private final Object value;
  private final String identity;
  private final Object watermark;

  public TriggerItem(Object value, String identity, Object watermark) {
    this.value = value;
    this.identity = identity;
    this.watermark = watermark;
  }

  public Object getValue() {
    return value;
  }

  public String getIdentity() {
    return identity;
  }

  public Object getWatermark() {
    return watermark;
  }
}
