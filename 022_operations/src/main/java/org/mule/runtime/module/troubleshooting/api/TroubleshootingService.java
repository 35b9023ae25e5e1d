package org.mule.runtime.module.troubleshooting.api;

import java.util.List;
import java.util.Map;

/**
 * Runs the troubleshooting operations of the container: one by name with its arguments, or all of them at once.
 */
public interface TroubleshootingService {

  /** @return the definitions of every registered operation. */
  List<TroubleshootingOperationDefinition> getAvailableOperations();

  /**
   * Runs the operation named {@code operationName} and returns the text it wrote.
   *
   * @throws TroubleshootingOperationException when the operation is unknown, an argument is unknown or a required one is
   *                                           missing, or the operation fails
   */
  String executeOperation(String operationName, Map<String, String> arguments) throws TroubleshootingOperationException;

  /**
   * Runs every operation that is not run-on-demand only, without arguments, and returns their texts, each under a header
   * naming it. An operation that fails is reported in place and the others still run.
   */
  String executeAllOperations();
}
