// Stand-in for the host's message factory: formats a static text with String.format arguments.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message, Object... arguments) {
    return new I18nMessage(arguments == null || arguments.length == 0 ? message : String.format(message, arguments));
  }
}
