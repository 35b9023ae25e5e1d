/*
 * Describes an operation by its name, its description and an ordered list of arguments, with a
 * factory that builds the internal default implementation.
 */
package org.mule.runtime.module.troubleshooting.api;

import java.util.List;

import org.mule.runtime.module.troubleshooting.internal.DefaultTroubleshootingOperationDefinition;

/**
 * Name, description and arguments of a troubleshooting operation.
 */
public interface TroubleshootingOperationDefinition {

  static TroubleshootingOperationDefinition of(String name, String description, ArgumentDefinition... argumentDefinitions) {
    // Arguments keep the order in which they are passed.
    return new DefaultTroubleshootingOperationDefinition(name, description, argumentDefinitions);
  }

  String getName();

  String getDescription();

  List<ArgumentDefinition> getArgumentDefinitions();
}
