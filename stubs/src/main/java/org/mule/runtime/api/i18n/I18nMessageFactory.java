// Stand-in for the host's message factory: static messages are formatted with String.format when arguments are given.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message, Object... args) {
    return new I18nMessage(args.length == 0 ? message : String.format(message, args));
  }
}
