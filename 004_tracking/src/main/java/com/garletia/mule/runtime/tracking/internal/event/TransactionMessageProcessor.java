/*
 * Fires a notification named "transaction-id" that carries the configured id as its third argument
 * and an empty metadata map; the id stays null unless setId is called first.
 */
package com.garletia.mule.runtime.tracking.internal.event;

import com.garletia.mule.runtime.tracking.api.event.AbstractEventNotificationFiringMessageProcessor;
import com.garletia.mule.runtime.tracking.api.event.EventNotification;

import java.util.HashMap;

import org.mule.runtime.core.api.event.CoreEvent;

public class TransactionMessageProcessor extends AbstractEventNotificationFiringMessageProcessor {

  protected String id;

  @Override
  protected final EventNotification createNotification(final CoreEvent muleEvent) {

    return createNotification(muleEvent, "transaction-id", this.id, new HashMap<>());
  }

  /**
   * @param id the transaction ID
   */
  public final void setId(final String id) {
    this.id = id;
  }
}
