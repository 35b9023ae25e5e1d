// Stand-in for the host API: the unchecked exception of the runtime, carrying an I18nMessage.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final I18nMessage i18nMessage;

  public MuleRuntimeException(I18nMessage message) {
    super(message == null ? null : message.getMessage());
    this.i18nMessage = message;
  }

  public MuleRuntimeException(I18nMessage message, Throwable cause) {
    super(message == null ? null : message.getMessage(), cause);
    this.i18nMessage = message;
  }

  public MuleRuntimeException(Throwable cause) {
    super(cause);
    this.i18nMessage = new I18nMessage(cause == null ? null : cause.getMessage());
  }

  public I18nMessage getI18nMessage() {
    return i18nMessage;
  }
}
