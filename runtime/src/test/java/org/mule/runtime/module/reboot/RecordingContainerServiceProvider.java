package org.mule.runtime.module.reboot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.impl.internal.MuleArtifactResourcesRegistry;
import org.mule.runtime.module.launcher.privileged.ContainerServiceProvider;

/**
 * A container service provider registered for the tests: records what the container does with it.
 */
public class RecordingContainerServiceProvider implements ContainerServiceProvider<Object> {

  static final List<String> EVENTS = new CopyOnWriteArrayList<>();

  @Override
  public Class<Object> getServiceInterface() {
    return Object.class;
  }

  @Override
  public Object getServiceImplementation(ServiceRepository serviceRepository, DeploymentService deploymentService,
                                         MuleArtifactResourcesRegistry artifactResourcesRegistry) {
    serviceRepository.getServices().stream().filter(SchedulerService.class::isInstance)
        .forEach(s -> EVENTS.add("created with " + s.getClass().getSimpleName()));
    return new RecordedService();
  }

  @Override
  public void inject(MuleCoreExtension extension, Object forInject) {}

  private static class RecordedService implements Startable, Stoppable {

    @Override
    public void start() {
      EVENTS.add("started");
    }

    @Override
    public void stop() {
      EVENTS.add("stopped");
    }
  }
}
