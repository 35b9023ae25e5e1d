package org.mule.runtime.module.troubleshooting.api;

/**
 * A named troubleshooting operation: its definition (name, description, arguments) and the callback that writes its report.
 */
public interface TroubleshootingOperation {

  TroubleshootingOperationDefinition getDefinition();

  TroubleshootingOperationCallback getCallback();

  /**
   * @return true if the operation runs only when asked for by name, never as part of a run of all operations.
   */
  default boolean isRunOnDemandOnly() {
    return false;
  }
}
