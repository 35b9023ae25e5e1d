/*
 * Runtime exception that carries, besides its static text, a Mule Message built from a failed
 * operation Result, so error handlers can read that message through ErrorMessageAwareException.
 */
package org.mule.runtime.extension.ic.internal.error;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class ConnectivityRuntimeException extends MuleRuntimeException implements ErrorMessageAwareException {

  private final Message errorMessage;

  public ConnectivityRuntimeException(String message, Result<Object, Object> errorResult) {
    super(I18nMessageFactory.createStaticMessage(message));
    // The error message is built once, when the exception is constructed.
    errorMessage = ErrorMessageBuilder.buildErrorMessage(errorResult);
  }

  @Override
  public Message getErrorMessage() {
    return errorMessage;
  }
}
