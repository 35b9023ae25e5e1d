package org.mule.runtime.module.service.api.discoverer;

import static java.lang.String.format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.mule.runtime.api.deployment.meta.MuleServiceModel;

/**
 * Reads a service's descriptor, {@value #SERVICE_DESCRIPTOR}, from the service's class loader.
 */
public class MuleServiceModelLoader {

  public static final String SERVICE_DESCRIPTOR = "META-INF/mule-artifact/mule-artifact.json";

  private MuleServiceModelLoader() {}

  /**
   * @param serviceClassLoader the class loader of the service
   * @return the service model read from its descriptor
   * @throws IllegalArgumentException when the descriptor is missing or cannot be read; the cause tells which
   */
  public static MuleServiceModel loadServiceModel(ClassLoader serviceClassLoader) {
    try {
      URL descriptor = serviceClassLoader.getResource(SERVICE_DESCRIPTOR);
      if (descriptor == null) {
        throw new IllegalArgumentException(format("Service descriptor '%s' was not found on the service classloader",
                                                  SERVICE_DESCRIPTOR));
      }
      try (InputStream in = descriptor.openStream()) {
        JsonNode json = new ObjectMapper().readTree(in);
        return new MuleServiceModel(json.path("name").asText(null));
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new IllegalArgumentException("Could not load the service model: " + e.getMessage(), e);
    }
  }
}
