/*
 * Exposes a JVM metrics exporter to the container as a service typed only as Object.
 * getServiceImplementation builds an exporter configuration read from the container-level
 * observability configuration file. It pairs that configuration with a certificate rotation
 * manager on the shared configuration file watcher and returns a new exporter holding both. Its
 * three parameters are ignored, and inject does nothing.
 */
package org.mule.runtime.metrics.container.jvm;

import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.metrics.exporter.config.impl.FileMeterExporterConfiguration;
import org.mule.runtime.metrics.exporter.config.impl.OpenTelemetryAutoConfigurableMeterExporterConfiguration;
import org.mule.runtime.metrics.exporter.impl.OpenTelemetryJVMMetricsExporter;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.impl.internal.MuleArtifactResourcesRegistry;
import org.mule.runtime.module.launcher.privileged.ContainerServiceProvider;
import org.mule.runtime.module.observability.configuration.ContainerObservabilitySignalConfigurationFileFinder;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.internal.configuration.file.ObservabilityConfigurationFileWatcher;
import org.mule.runtime.module.observability.internal.configuration.tls.FileBasedCertificateRotationManager;

public class OpenTelemetryJVMMetricsContainerServiceProvider implements ContainerServiceProvider<Object> {

  @Override
  public Class<Object> getServiceInterface() {
    // Object.class matches the Object type argument, so callers receive no narrower typed API.
    return Object.class;
  }

  @Override
  public Object getServiceImplementation(ServiceRepository serviceRepository,
                                         DeploymentService deploymentService,
                                         MuleArtifactResourcesRegistry artifactResourcesRegistry) {
    // The file-based meter configuration locates its file through the container finder singleton
    // and is wrapped in the auto-configurable OpenTelemetry configuration.
    ObservabilitySignalConfiguration observabilitySignalConfiguration =
        new OpenTelemetryAutoConfigurableMeterExporterConfiguration(new FileMeterExporterConfiguration(ContainerObservabilitySignalConfigurationFileFinder.CONTAINER_CONFIGURATION_FILE_FINDER_INSTANCE,
                                                                                                       null));
    FileBasedCertificateRotationManager rotationManager =
        new FileBasedCertificateRotationManager(ObservabilityConfigurationFileWatcher.shared());
    // Each call creates a fresh exporter; nothing here caches it.
    return new OpenTelemetryJVMMetricsExporter(observabilitySignalConfiguration, rotationManager);
  }

  /**
   * No injection happens: the extension and object are left untouched.
   */
  @Override
  public void inject(MuleCoreExtension extension, Object forInject) {

  }
}
