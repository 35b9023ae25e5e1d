package org.mule.runtime.module.troubleshooting.api;

import org.mule.runtime.module.troubleshooting.internal.DefaultArgumentDefinition;

/**
 * Name, description and requiredness of an argument of a troubleshooting operation.
 */
public interface ArgumentDefinition {

  static ArgumentDefinition of(String name, String description, boolean required) {
    return new DefaultArgumentDefinition(name, description, required);
  }

  String getName();

  String getDescription();

  boolean isRequired();
}
