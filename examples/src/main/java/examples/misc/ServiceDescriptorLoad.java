package examples.misc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.mule.runtime.api.deployment.meta.MuleServiceModel;
import org.mule.runtime.module.service.api.discoverer.MuleServiceModelLoader;

/**
 * Loads the service descriptor (META-INF/mule-artifact/mule-artifact.json) of a service folder or jar through a class
 * loader that sees only that service, and prints its model. Usage: ServiceDescriptorLoad folder-or-jar
 */
public class ServiceDescriptorLoad {

  public static void main(String[] args) throws IOException {
    try (URLClassLoader serviceClassLoader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, null)) {
      MuleServiceModel model = MuleServiceModelLoader.loadServiceModel(serviceClassLoader);
      System.out.println("Service " + model.getName() + " from " + args[0]);
    } catch (IllegalArgumentException e) {
      System.out.println("refused: " + e.getMessage());
    }
  }
}
