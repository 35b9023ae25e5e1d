// Stand-in for the host API: builds static messages; arguments are formatted into the text.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message, Object... args) {
    return new I18nMessage(args == null || args.length == 0 ? message : String.format(message, args));
  }
}
