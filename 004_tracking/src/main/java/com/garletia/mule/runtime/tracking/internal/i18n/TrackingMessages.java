/*
 * Supplies localized tracking messages: each static method asks one shared factory instance for a
 * fixed numbered message from the "tracking" bundle, passing its arguments in order to fill that
 * message's placeholders. Callers such as the event processor call toString on the result to log
 * it.
 */
package com.garletia.mule.runtime.tracking.internal.i18n;

import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;

public class TrackingMessages extends I18nMessageFactory {

  /**
   * A single instance is needed because createMessage is an instance method, while the public
   * helpers are static.
   */
  private static final TrackingMessages FACTORY = new TrackingMessages();
  /**
   * Resolved once at class load and shared by every helper.
   */
  private static final String BUNDLE_PATH = getBundlePath("tracking");

  public static I18nMessage registeredDefaultConfiguration(final boolean enableDefaultEvents) {
    // Each code is tied to one entry of the bundle, so the codes must stay distinct and in step
    // with it.
    return FACTORY.createMessage(BUNDLE_PATH, 1, enableDefaultEvents);
  }

  public static I18nMessage failedToRegisterDefaultConfiguration() {
    return FACTORY.createMessage(BUNDLE_PATH, 2);
  }

  public static I18nMessage exceptionWhileFiringEvent(final String type, final CoreEvent event) {
    return FACTORY.createMessage(BUNDLE_PATH, 3, type, event);
  }

  public static I18nMessage errorWhileParsingMetaData(final String metaData, final String keyValuePairSeparator,
                                                      final String metaDataSeparator) {
    return FACTORY.createMessage(BUNDLE_PATH, 4, metaData, keyValuePairSeparator, metaDataSeparator);
  }

  public static I18nMessage errorWhileParsingKeyValuePair(final String keyValue, final String keyValuePairSeparator) {
    return FACTORY.createMessage(BUNDLE_PATH, 5, keyValue, keyValuePairSeparator);
  }

  public static I18nMessage exceptionWhileParsingValueExpression(final String value, final Message message) {
    return FACTORY.createMessage(BUNDLE_PATH, 6, value, message);
  }

  public static I18nMessage unrecognizedCustomEventAction(final int action) {
    return FACTORY.createMessage(BUNDLE_PATH, 7, action);
  }

  public static I18nMessage exceptionWhileAccessingInheritedTemplate(final String inherited) {
    return FACTORY.createMessage(BUNDLE_PATH, 8, inherited);
  }

  public static I18nMessage nonExistingInheritedTemplate(final String inherited) {
    return FACTORY.createMessage(BUNDLE_PATH, 9, inherited);
  }

}
