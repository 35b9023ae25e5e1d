// Stand-in for the host extension API: an extension's error, typed by an ErrorTypeDefinition.
package org.mule.runtime.extension.api.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ModuleException extends MuleRuntimeException {

  private final ErrorTypeDefinition<?> type;

  public ModuleException(String message, ErrorTypeDefinition<?> errorTypeDefinition) {
    super(I18nMessageFactory.createStaticMessage(message));
    this.type = errorTypeDefinition;
  }

  public ModuleException(String message, ErrorTypeDefinition<?> errorTypeDefinition, Throwable cause) {
    super(I18nMessageFactory.createStaticMessage(message), cause);
    this.type = errorTypeDefinition;
  }

  public ErrorTypeDefinition<?> getType() {
    return type;
  }
}
