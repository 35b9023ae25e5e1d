package org.mule.runtime.extension.ic.internal.error;

import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * A failed operation whose error kind maps to an error type the extension declares; the failed result becomes the
 * error's message.
 */
public class ConnectivityException extends ModuleException implements ErrorMessageAwareException {

  private final Message errorMessage;

  public ConnectivityException(ErrorTypeDefinition<?> errorTypeDefinition, String message, Result<Object, Object> errorResult) {
    super(message, errorTypeDefinition);
    this.errorMessage = ErrorMessageBuilder.buildErrorMessage(errorResult);
  }

  @Override
  public Message getErrorMessage() {
    return errorMessage;
  }
}
