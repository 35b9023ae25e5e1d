package org.mule.runtime.extension.ic.internal.error;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

/**
 * The error types every connectivity extension declares. HTTP status codes map onto CLIENT_ERROR and SERVER_ERROR
 * (see {@link ErrorMapper}); their names follow the HTTP status names' style.
 */
public enum ConnectivityError implements ErrorTypeDefinition<ConnectivityError> {

  CONNECTIVITY(MuleErrors.CONNECTIVITY), TIMEOUT(CONNECTIVITY), CLIENT_ERROR(MuleErrors.ANY), SERVER_ERROR(MuleErrors.ANY);

  private final ErrorTypeDefinition<? extends Enum<?>> parent;

  ConnectivityError(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable(parent);
  }

  /**
   * The constant with the given name (any case), or null when there is none.
   */
  public static ConnectivityError fromString(String name) {
    for (ConnectivityError error : values()) {
      if (error.name().equalsIgnoreCase(name)) {
        return error;
      }
    }
    return null;
  }

  public static List<ErrorTypeDefinition<ConnectivityError>> getErrorTypeList() {
    return new ArrayList<>(List.of(values()));
  }
}
