// Stand-in for the host's unchecked exception: an exception whose message is an I18nMessage.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MuleRuntimeException(I18nMessage message) {
    super(message.getMessage());
  }

  public MuleRuntimeException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }

  public MuleRuntimeException(Throwable cause) {
    super(cause);
  }
}
