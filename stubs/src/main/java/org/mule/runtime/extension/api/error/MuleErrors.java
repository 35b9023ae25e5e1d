// Stand-in for the host extension API: the runtime's own error types.
package org.mule.runtime.extension.api.error;

import java.util.Optional;

public enum MuleErrors implements ErrorTypeDefinition<MuleErrors> {

  ANY(null), CONNECTIVITY(ANY), RETRY_EXHAUSTED(CONNECTIVITY), EXPRESSION(ANY), TRANSFORMATION(ANY), ROUTING(ANY),
  SECURITY(ANY), CLIENT_SECURITY(SECURITY), SERVER_SECURITY(SECURITY), VALIDATION(ANY), DUPLICATE_MESSAGE(VALIDATION),
  REDELIVERY_EXHAUSTED(ANY), STREAM_MAXIMUM_SIZE_EXCEEDED(ANY), TIMEOUT(ANY), UNKNOWN(ANY);

  private final MuleErrors parent;

  MuleErrors(MuleErrors parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable(parent);
  }
}
