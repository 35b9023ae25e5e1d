// Stand-in for the host's processor: one step of a flow.
package org.mule.runtime.core.api.processor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;

public interface Processor {

  CoreEvent process(CoreEvent event) throws MuleException;
}
