// Stand-in for the host API: raised when a connection cannot be made or is lost.
package org.mule.runtime.api.connection;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class ConnectionException extends MuleException {

  public ConnectionException(String message) {
    super(I18nMessageFactory.createStaticMessage(message));
  }

  public ConnectionException(Throwable cause) {
    super(cause);
  }

  public ConnectionException(String message, Throwable cause) {
    super(I18nMessageFactory.createStaticMessage(message), cause);
  }
}
