// Stand-in for the host's container service provider contract: the container finds providers through ServiceLoader,
// asks each for its service and injects it into core extensions.
package org.mule.runtime.module.launcher.privileged;

import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.impl.internal.MuleArtifactResourcesRegistry;

public interface ContainerServiceProvider<T> {

  Class<T> getServiceInterface();

  T getServiceImplementation(ServiceRepository serviceRepository, DeploymentService deploymentService,
                             MuleArtifactResourcesRegistry artifactResourcesRegistry);

  void inject(MuleCoreExtension extension, T forInject);
}
