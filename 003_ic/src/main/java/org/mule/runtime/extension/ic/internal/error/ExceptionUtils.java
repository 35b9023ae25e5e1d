/*
 * Builds a TypedException whose error type is MULE:ANY with no parent. It wraps a MuleException
 * that carries the given text as a static message.
 */
package org.mule.runtime.extension.ic.internal.error;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.TypedException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.core.api.config.i18n.CoreMessages;

public class ExceptionUtils {
  private ExceptionUtils() {}

  /**
   * This only builds the exception; the caller must throw it.
   */
  public static TypedException createTypedException(String errorMessage) {
    // Each call makes a fresh ErrorType that does not override equals, so two results compare
    // unequal even though they describe the same type.
    ErrorType errorType = createMuleAnyErrorType();
    MuleException exception = createMuleException(errorMessage);
    return new TypedException(exception, errorType);
  }

  private static MuleException createMuleException(String errorMessage) {
    final I18nMessage message = CoreMessages.createStaticMessage(errorMessage);
    // Overrides setMessage only to rethrow any exception from the parent implementation as an
    // unchecked RuntimeException.
    return new MuleException(message) {

      @Override
      protected void setMessage(I18nMessage msg) {
        try {
          super.setMessage(msg);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  private static ErrorType createMuleAnyErrorType() {
    // The anonymous ErrorType reports namespace MULE, identifier ANY and no parent, and prints as
    // MULE:ANY.
    return new ErrorType() {

      @Override
      public String getNamespace() {
        return ConnectivityErrorConstants.MULE_NAMESPACE;
      }

      @Override
      public ErrorType getParentErrorType() {
        return null;
      }

      @Override
      public String getIdentifier() {
        return ConnectivityErrorConstants.ANY_ERROR_TYPE;
      }

      @Override
      public String toString() {
        return ConnectivityErrorConstants.MULE_NAMESPACE + ":" + ConnectivityErrorConstants.ANY_ERROR_TYPE;
      }
    };
  }
}
