package org.mule.runtime.module.observability.configuration;

import java.io.File;

/**
 * Finds an observability configuration file among the resources of an artifact.
 */
public interface ObservabilitySignalConfigurationFileFinder {

  /**
   * @return the file, or null when the artifact has no such resource.
   */
  File getResource(String path);
}
