/*
 * Supplies the container with a lifecycle object for observability. getServiceImplementation picks
 * a SchedulerService from the repository and wraps it in a ContainerLogExport, and the container
 * drives that object's start and stop. Start gives the scheduler to the shared configuration file
 * watcher and starts the watcher. It then attaches an OpenTelemetry log appender through
 * OpenTelemetryLogExport, but only when the container logging exporter configuration enables
 * export and no appender is running yet. Stop undoes this in reverse: it detaches the appender
 * first, then stops the shared watcher. Both methods are synchronized on the export object, so a
 * start and a stop never interleave.
 */
package org.mule.runtime.logging.otel.impl.export.log4j;

import static org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingConfigurationProperties.MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_ENABLED;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.logging.otel.api.configuration.OpenTelemetryLoggingExporterConfigurationProvider;
import org.mule.runtime.metrics.exporter.config.impl.FileMeterExporterConfiguration;
import org.mule.runtime.metrics.exporter.config.impl.OpenTelemetryAutoConfigurableMeterExporterConfiguration;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.impl.internal.MuleArtifactResourcesRegistry;
import org.mule.runtime.module.launcher.privileged.ContainerServiceProvider;
import org.mule.runtime.module.observability.configuration.ContainerObservabilitySignalConfigurationFileFinder;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.internal.configuration.file.ObservabilityConfigurationFileWatcher;

/**
 * The container's observability start: hands the shared configuration file watcher the container's scheduler service and
 * starts it, and starts the export of the container's logs when the container logging exporter configuration enables it.
 */
public class OpenTelemetryLoggingContainerServiceProvider implements ContainerServiceProvider<Object> {

  @Override
  public Class<Object> getServiceInterface() {
    // The returned ContainerLogExport has no service contract beyond Startable and Stoppable, so
    // the declared interface is plain Object.
    return Object.class;
  }

  @Override
  public Object getServiceImplementation(ServiceRepository serviceRepository, DeploymentService deploymentService,
                                         MuleArtifactResourcesRegistry artifactResourcesRegistry) {
    // A null repository, or one holding no SchedulerService, gives a null scheduler, and start
    // then leaves the watcher's scheduler unchanged. With several scheduler services, findFirst
    // takes the first in the repository's order.
    SchedulerService schedulerService = serviceRepository == null ? null
        : serviceRepository.getServices().stream().filter(SchedulerService.class::isInstance).map(SchedulerService.class::cast)
            .findFirst().orElse(null);
    return new ContainerLogExport(schedulerService);
  }

  /**
   * Left empty because the export object needs nothing from core extensions.
   */
  @Override
  public void inject(MuleCoreExtension extension, Object forInject) {

  }

  /**
   * The running log export of the container.
   */
  public static final class ContainerLogExport implements Startable, Stoppable {

    /**
     * May be null; see getServiceImplementation.
     */
    private final SchedulerService schedulerService;
    /**
     * Non-null only between a start that enabled export and the next stop, so it also records
     * whether an appender is attached.
     */
    private MuleOpenTelemetryAppender appender;

    ContainerLogExport(SchedulerService schedulerService) {
      this.schedulerService = schedulerService;
    }

    @Override
    public synchronized void start() {
      // The watcher is process-wide, the same instance the meter exporter configuration registers
      // its file with, and it gets the scheduler before it is started.
      ObservabilityConfigurationFileWatcher watcher = ObservabilityConfigurationFileWatcher.shared();
      if (schedulerService != null) {
        watcher.setSchedulerService(schedulerService);
      }
      watcher.start();
      ObservabilitySignalConfiguration loggingConfiguration =
          OpenTelemetryLoggingExporterConfigurationProvider.getContainerLoggingExporterConfiguration();
      // The null check means repeated starts attach at most one appender. When export is disabled,
      // appender stays null and stop only stops the watcher.
      if (appender == null && loggingConfiguration.getBooleanValue(MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_ENABLED)) {
        // This is the container's meter exporter file with its defaults applied; the null
        // descriptor selects container scope. The appender's exporters report their health through
        // this configuration.
        ObservabilitySignalConfiguration meterConfiguration =
            new OpenTelemetryAutoConfigurableMeterExporterConfiguration(new FileMeterExporterConfiguration(ContainerObservabilitySignalConfigurationFileFinder.CONTAINER_CONFIGURATION_FILE_FINDER_INSTANCE,
                                                                                                           null));
        appender = OpenTelemetryLogExport.start(null, loggingConfiguration, meterConfiguration);
      }
    }

    @Override
    public synchronized void stop() {
      if (appender != null) {
        // Detaching the appender and then clearing the field lets a later start attach a fresh
        // appender.
        OpenTelemetryLogExport.stop(appender);
        appender = null;
      }
      // Start always starts the watcher, so stop always stops it, even when no appender was ever
      // attached.
      ObservabilityConfigurationFileWatcher.shared().stop();
    }
  }
}
