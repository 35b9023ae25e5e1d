// Stand-in for the host's failure of the "initialise" lifecycle phase.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends MuleException {

  private static final long serialVersionUID = 1L;

  public InitialisationException(I18nMessage message, Throwable cause) {
    super(message, cause);
  }
}
