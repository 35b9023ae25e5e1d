/*
 * Registers TroubleshootingService as a container service and builds the default implementation on
 * request, after finding the scheduler service among the container's services. The artifact
 * resources registry is not used.
 */
package org.mule.runtime.module.troubleshooting.internal;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.impl.internal.MuleArtifactResourcesRegistry;
import org.mule.runtime.module.launcher.privileged.ContainerServiceProvider;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingService;

/**
 * Gives the container its {@link TroubleshootingService}, built over the container's deployment service, service repository
 * and scheduler service.
 */
public class TroubleshootingServiceProvider implements ContainerServiceProvider<TroubleshootingService> {

  @Override
  public Class<TroubleshootingService> getServiceInterface() {
    return TroubleshootingService.class;
  }

  @Override
  public TroubleshootingService getServiceImplementation(ServiceRepository serviceRepository,
                                                         DeploymentService deploymentService,
                                                         MuleArtifactResourcesRegistry artifactResourcesRegistry) {
    SchedulerService schedulerService = null;
    // The first SchedulerService in the repository's iteration order is taken; any further ones
    // are ignored.
    for (Service service : serviceRepository.getServices()) {
      if (service instanceof SchedulerService) {
        schedulerService = (SchedulerService) service;
        break;
      }
    }
    // Fails fast rather than building a service whose TCP probing and DNS health check would have
    // no scheduler.
    if (schedulerService == null) {
      throw new IllegalStateException("The container has no SchedulerService");
    }
    // The container starts and stops it (Startable, Stoppable).
    return new DefaultTroubleshootingService(deploymentService, serviceRepository, schedulerService);
  }

  @Override
  public void inject(MuleCoreExtension extension, TroubleshootingService forInject) {
    // no core extension of this project takes the troubleshooting service
  }
}
