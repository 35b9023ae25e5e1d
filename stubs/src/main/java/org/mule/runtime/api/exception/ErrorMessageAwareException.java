// Stand-in for the host API: an exception that carries the message to use as the error's message.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.message.Message;

public interface ErrorMessageAwareException {

  Message getErrorMessage();
}
