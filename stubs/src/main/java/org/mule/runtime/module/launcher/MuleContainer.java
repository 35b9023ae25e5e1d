// Stand-in for the host's container: once started (behind the licence gate of the bootstrap), it creates a scheduler
// service, a service repository holding it and a deployment service, then asks every ContainerServiceProvider found by
// ServiceLoader for its service and starts it; stop stops (and disposes) those services in reverse order, then the
// schedulers. Its caller reaches the deployment service (to deploy applications) and the services it started.
package org.mule.runtime.module.launcher;

import org.mule.runtime.standin.deployment.StandInDeploymentService;
import static java.util.Collections.singletonList;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.module.deployment.impl.internal.MuleArtifactResourcesRegistry;
import org.mule.runtime.module.launcher.privileged.ContainerServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleContainer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleContainer.class);

  private final String[] args;
  private final List<Object> containerServices = new ArrayList<>();
  private SimpleSchedulerService schedulerService;
  private StandInDeploymentService deploymentService;

  public MuleContainer(String[] args) {
    this.args = args == null ? new String[0] : args;
  }

  public synchronized void start() throws MuleException {
    LOGGER.info("Starting the container, arguments: {}", String.join(" ", args));
    schedulerService = new SimpleSchedulerService();
    SimpleServiceRepository serviceRepository = new SimpleServiceRepository(singletonList(schedulerService));
    deploymentService = new StandInDeploymentService();
    MuleArtifactResourcesRegistry artifactResourcesRegistry = new MuleArtifactResourcesRegistry();

    for (ContainerServiceProvider<?> provider : ServiceLoader.load(ContainerServiceProvider.class,
                                                                  MuleContainer.class.getClassLoader())) {
      Object service = provider.getServiceImplementation(serviceRepository, deploymentService, artifactResourcesRegistry);
      containerServices.add(service);
      if (service instanceof Startable) {
        ((Startable) service).start();
      }
      LOGGER.info("Started container service {} ({})", provider.getServiceInterface().getName(), service.getClass().getName());
    }
  }

  /** The deployment service the container hands its services. */
  public StandInDeploymentService getDeploymentService() {
    return deploymentService;
  }

  /** The services the container started, in start order. */
  public synchronized List<Object> getContainerServices() {
    return new ArrayList<>(containerServices);
  }

  public synchronized void stop() {
    for (int i = containerServices.size() - 1; i >= 0; i--) {
      Object service = containerServices.get(i);
      try {
        if (service instanceof Stoppable) {
          ((Stoppable) service).stop();
        }
      } catch (Exception e) {
        LOGGER.warn("Failed to stop container service " + service.getClass().getName(), e);
      }
      if (service instanceof Disposable) {
        ((Disposable) service).dispose();
      }
    }
    containerServices.clear();
    if (schedulerService != null) {
      schedulerService.stop();
      schedulerService = null;
    }
  }
}
