package org.mule.runtime.extension.ic.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * An error type known only by name (a kind the connector model declares), with its parent.
 */
public class DynamicErrorTypeDefinition<E extends Enum<E>> implements ErrorTypeDefinition<E> {

  private final String type;
  private final ErrorTypeDefinition<?> parent;

  public DynamicErrorTypeDefinition(String type, ErrorTypeDefinition<?> parent) {
    this.type = type;
    this.parent = parent;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable((ErrorTypeDefinition) parent);
  }

  @Override
  public String toString() {
    return type;
  }
}
