// Stand-in for the host's expression manager: tells expressions ("#[...]") from literals and resolves the
// expressions in a text against an event.
package org.mule.runtime.core.api.el;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.api.event.CoreEvent;

public interface ExtendedExpressionManager {

  boolean isExpression(String expression);

  String parse(String expression, CoreEvent event, ComponentLocation componentLocation);
}
