/*
 * Fires a tracking EventNotification for each event that passes through, then returns that same
 * event unchanged. Subclasses supply createNotification(event), usually through the protected
 * helper. The helper wraps the event, the root container name, a name, a transaction id resolved
 * through the expression manager, and metadata. Exceptions thrown while building or dispatching
 * the notification are logged at warn level and do not stop the flow.
 */
package com.garletia.mule.runtime.tracking.api.event;

import static com.garletia.mule.runtime.tracking.internal.i18n.TrackingMessages.exceptionWhileFiringEvent;
import static com.garletia.mule.runtime.tracking.internal.i18n.TrackingMessages.exceptionWhileParsingValueExpression;
import static org.mule.runtime.api.notification.EnrichedNotificationInfo.createInfo;

import jakarta.inject.Inject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mule.api.annotation.NoExtend;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoExtend
public abstract class AbstractEventNotificationFiringMessageProcessor extends AbstractComponent implements Processor {

  private static final Logger LOGGER = LoggerFactory.getLogger("com.garletia.mule.runtime.tracking");

  @Inject
  protected ExtendedExpressionManager expressionManager;

  @Inject
  private NotificationDispatcher notificationFirer;

  @Override
  public final CoreEvent process(final CoreEvent event) throws MuleException {
    try {
      // The subclass's createNotification runs inside the try, so exceptions from building the
      // notification are caught along with dispatch failures.
      notificationFirer.dispatch(createNotification(event));
    } catch (Exception e) {
      if (LOGGER.isWarnEnabled()) {
        LOGGER.warn(exceptionWhileFiringEvent(EventNotification.class.getSimpleName(), event).toString(), e);
      }
    }
    return event;
  }

  protected abstract EventNotification createNotification(final CoreEvent event);

  /**
   * The transaction id is trimmed before evaluation, so " #[vars.id] " is checked as "#[vars.id]";
   * a null id stays null through trim and extractValue.
   */
  protected final EventNotification createNotification(final CoreEvent muleEvent, final String name, final String transactionId,
                                                       final Map<String, String> metaDatas) {

    return new EventNotification(createInfo(muleEvent, null, this),
                                 getLocation().getRootContainerName(),
                                 name,
                                 extractValue(StringUtils.trim(transactionId), muleEvent),
                                 metaDatas);
  }

  /**
   * Resolves a value in three ways: null gives null, text the expression manager does not treat as
   * an expression is returned as is, and an expression is evaluated against the event at this
   * component's location.
   */
  protected final String extractValue(final String value, final CoreEvent event) {

    if (value == null) {
      return null;
    }

    try {
      if (!expressionManager.isExpression(value)) {
        return value;
      }

      return expressionManager.parse(value, event, this.getLocation());
    } catch (Exception e) {
      if (LOGGER.isWarnEnabled()) {
        LOGGER.warn(exceptionWhileParsingValueExpression(value, event.getMessage()).toString(), e);
      }
    }
    // Reached only after evaluation threw, so the caller gets the raw, unevaluated text rather
    // than an error.
    return value;
  }

}
