// Stand-in for the host API: the checked exception of the runtime, carrying an I18nMessage.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public abstract class MuleException extends Exception {

  private I18nMessage i18nMessage;

  public MuleException(I18nMessage message) {
    this.i18nMessage = message;
  }

  public MuleException(I18nMessage message, Throwable cause) {
    super(cause);
    this.i18nMessage = message;
  }

  public MuleException(Throwable cause) {
    super(cause);
    this.i18nMessage = new I18nMessage(cause == null ? null : cause.getMessage());
  }

  protected void setMessage(I18nMessage message) {
    this.i18nMessage = message;
  }

  public I18nMessage getI18nMessage() {
    return i18nMessage;
  }

  @Override
  public String getMessage() {
    return i18nMessage != null ? i18nMessage.getMessage() : super.getMessage();
  }
}
