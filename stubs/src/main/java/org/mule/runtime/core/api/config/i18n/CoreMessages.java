// Stand-in for the host's core messages: static message texts.
package org.mule.runtime.core.api.config.i18n;

import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class CoreMessages {

  public static I18nMessage createStaticMessage(String message) {
    return I18nMessageFactory.createStaticMessage(message);
  }
}
