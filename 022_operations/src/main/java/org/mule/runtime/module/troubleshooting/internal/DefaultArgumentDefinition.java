/*
 * Immutable holder for one argument's name, description and required flag, as built by
 * ArgumentDefinition.of. The service matches given argument names against getName by exact,
 * case-sensitive equality.
 */
package org.mule.runtime.module.troubleshooting.internal;

import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;

public class DefaultArgumentDefinition implements ArgumentDefinition {

  private final String name;
  private final String description;
  private final boolean required;

  public DefaultArgumentDefinition(String name, String description, boolean required) {
    this.name = name;
    this.description = description;
    this.required = required;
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
  public boolean isRequired() {
    return required;
  }
}
