/*
 * Immutable holder for an operation's name, description and argument definitions, built by
 * TroubleshootingOperationDefinition.of.
 */
package org.mule.runtime.module.troubleshooting.internal;

import java.util.List;

import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;

public class DefaultTroubleshootingOperationDefinition implements TroubleshootingOperationDefinition {

  private final String name;
  private final String description;
  private final List<ArgumentDefinition> argumentDefinitions;

  public DefaultTroubleshootingOperationDefinition(String name, String description, ArgumentDefinition... argumentDefinitions) {
    this.name = name;
    this.description = description;
    // List.of gives an unmodifiable list in the given order, so callers cannot alter the declared
    // arguments. It throws NullPointerException if the array or any element is null, and a call
    // with no varargs yields an empty list.
    this.argumentDefinitions = List.of(argumentDefinitions);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public List<ArgumentDefinition> getArgumentDefinitions() {
    return argumentDefinitions;
  }
}
