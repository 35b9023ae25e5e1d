package org.mule.runtime.module.observability.configuration;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds observability configuration files among the resources of the container's class loader.
 */
public final class ContainerObservabilitySignalConfigurationFileFinder implements ObservabilitySignalConfigurationFileFinder {

  public static final ContainerObservabilitySignalConfigurationFileFinder CONTAINER_CONFIGURATION_FILE_FINDER_INSTANCE =
      new ContainerObservabilitySignalConfigurationFileFinder();

  private ContainerObservabilitySignalConfigurationFileFinder() {}

  @Override
  public File getResource(String path) {
    URL resource = ContainerObservabilitySignalConfigurationFileFinder.class.getClassLoader().getResource(path);
    if (resource == null || !"file".equals(resource.getProtocol())) {
      return null;
    }
    try {
      return new File(resource.toURI());
    } catch (URISyntaxException e) {
      return null;
    }
  }
}
