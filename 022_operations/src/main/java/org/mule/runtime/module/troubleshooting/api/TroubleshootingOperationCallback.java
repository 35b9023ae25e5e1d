package org.mule.runtime.module.troubleshooting.api;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the report of a troubleshooting operation for the given arguments.
 */
@FunctionalInterface
public interface TroubleshootingOperationCallback {

  void execute(Map<String, String> arguments, Writer writer) throws IOException;
}
