// Stand-in for the host's deployed application: a name, a class loader and, once started, a context with its registry.
// On start the registry is built the host's way: every MinimalConfigurationContributor found by ServiceLoader contributes.
package org.mule.runtime.standin.deployment;

import java.util.ServiceLoader;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.config.api.spi.MinimalConfigurationContext;
import org.mule.runtime.config.api.spi.MinimalConfigurationContributor;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public class StandInApplication implements Application {

  private final String name;
  private final ClassLoader classLoader;
  private final StandInRegistry registry = new StandInRegistry();
  private final MuleContext muleContext = new MuleContext() {};
  private volatile ArtifactContext artifactContext;

  public StandInApplication(String name, ClassLoader classLoader) {
    this.name = name;
    this.classLoader = classLoader;
  }

  /** The registry being built; it becomes visible through the artifact context once the application is started. */
  public StandInRegistry getRegistry() {
    return registry;
  }

  public void start() throws Exception {
    MinimalConfigurationContext context = new MinimalConfigurationContext() {

      @Override
      public MuleContext getMuleContext() {
        return muleContext;
      }

      @Override
      public void registerObject(String objectName, Object object) {
        registry.registerObject(objectName, object);
      }
    };
    for (MinimalConfigurationContributor contributor : ServiceLoader.load(MinimalConfigurationContributor.class, classLoader)) {
      contributor.contribute(context);
    }
    artifactContext = new ArtifactContext() {

      @Override
      public Registry getRegistry() {
        return registry;
      }
    };
  }

  @Override
  public String getArtifactName() {
    return name;
  }

  @Override
  public ArtifactContext getArtifactContext() {
    return artifactContext;
  }

  @Override
  public ArtifactClassLoader getArtifactClassLoader() {
    return new ArtifactClassLoader() {

      @Override
      public ClassLoader getClassLoader() {
        return classLoader;
      }
    };
  }
}
