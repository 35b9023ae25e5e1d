// Stand-in for the host's message factory: reads numbered entries of a properties bundle ("i18n/<name>-messages" on the
// class path of the subclass) and fills their {0}, {1}... placeholders; static messages are formatted with %s.
package org.mule.runtime.api.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class I18nMessageFactory {

  protected static String getBundlePath(String bundleName) {
    return "i18n/" + bundleName + "-messages";
  }

  public static I18nMessage createStaticMessage(String message, Object... args) {
    return new I18nMessage(args == null || args.length == 0 ? message : String.format(message, args));
  }

  protected I18nMessage createMessage(String bundlePath, int code, Object... args) {
    ResourceBundle bundle = ResourceBundle.getBundle(bundlePath, Locale.getDefault(), getClass().getClassLoader());
    return new I18nMessage(MessageFormat.format(bundle.getString(String.valueOf(code)), args));
  }
}
