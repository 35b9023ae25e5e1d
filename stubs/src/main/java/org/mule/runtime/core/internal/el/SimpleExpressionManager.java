// Stand-in for the host's expression language, a small one: "#[payload]", "#[vars.name]", a path of map keys after
// either ("#[payload.customer.id]") and quoted literals ("#['text']"). A text that is not one whole expression is a
// template: each "#[...]" in it is replaced by its value. Anything else fails with IllegalArgumentException.
package org.mule.runtime.core.internal.el;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;

public class SimpleExpressionManager implements ExtendedExpressionManager {

  private static final Pattern EXPRESSION = Pattern.compile("#\\[([^\\]]*)\\]");

  @Override
  public boolean isExpression(String expression) {
    return expression.startsWith("#[") && expression.endsWith("]");
  }

  @Override
  public String parse(String expression, CoreEvent event, ComponentLocation componentLocation) {
    Matcher matcher = EXPRESSION.matcher(expression);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(evaluate(matcher.group(1).trim(), event))));
    }
    matcher.appendTail(result);
    return result.toString();
  }

  private Object evaluate(String expression, CoreEvent event) {
    if (expression.length() >= 2 && expression.startsWith("'") && expression.endsWith("'")) {
      return expression.substring(1, expression.length() - 1);
    }
    String[] path = expression.split("\\.");
    Object value;
    int next;
    if (path[0].equals("payload")) {
      value = event.getMessage().getPayloadValue();
      next = 1;
    } else if (path[0].equals("vars") && path.length > 1) {
      if (!event.getVariables().containsKey(path[1])) {
        throw new IllegalArgumentException("No variable '" + path[1] + "' in expression: " + expression);
      }
      value = event.getVariables().get(path[1]);
      next = 2;
    } else {
      throw new IllegalArgumentException("Cannot evaluate expression: " + expression);
    }
    for (int i = next; i < path.length; i++) {
      if (!(value instanceof Map)) {
        throw new IllegalArgumentException("'" + path[i] + "' does not select from a map in expression: " + expression);
      }
      value = ((Map<?, ?>) value).get(path[i]);
    }
    return value;
  }
}
