/*
 * Keeps a name-to-operation registry and runs operations against it. executeOperation looks an
 * operation up, checks the given arguments against the declared ones, and collects what its
 * callback writes into a string, wrapping failures in TroubleshootingOperationException.
 * executeAllOperations reuses that path for each eligible operation with no arguments and joins
 * the outputs under headers. Construction wires the shared scheduler service and DNS health check
 * into the operations that use them, and start and stop drive that same health check.
 */
package org.mule.runtime.module.troubleshooting.internal;

import static java.lang.System.lineSeparator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationException;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingService;
import org.mule.runtime.module.troubleshooting.internal.operations.ConnectionCountOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.ConnectorsStateOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.ErrorMetricsOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.HealthSignalsOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.JvmAgentsOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.KeyStoreInventoryOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.LiveConnectivityTestOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.MemoryDetailOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.NetworkInfoOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.OtelExportersStateOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.PeriodicDnsHealthCheck;
import org.mule.runtime.module.troubleshooting.internal.operations.PlatformConnectivityOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.StaticTcpProbingOperation;
import org.mule.runtime.module.troubleshooting.internal.operations.SystemInfoOperation;

/**
 * The container's {@link TroubleshootingService}: registers the troubleshooting operations, runs them, and keeps the periodic
 * DNS health check running between {@link #start()} and {@link #stop()}.
 */
public class DefaultTroubleshootingService implements TroubleshootingService, Startable, Stoppable {

  /**
   * Insertion order is kept, so listings and the all-operations report follow registration order.
   * A second operation with the same name replaces the first but keeps the first one's position.
   */
  private final Map<String, TroubleshootingOperation> operations = new LinkedHashMap<>();
  private final SchedulerService schedulerService;
  private final PeriodicDnsHealthCheck dnsHealthCheck;

  public DefaultTroubleshootingService(DeploymentService deploymentService, ServiceRepository serviceRepository,
                                       SchedulerService schedulerService) {
    // Builds the fixed set of built-in operations and a new DNS health check, then delegates to
    // the wiring constructor.
    this(createOperations(deploymentService, serviceRepository), schedulerService, PeriodicDnsHealthCheck.create());
  }

  /**
   * Registers the given operations; {@code dnsHealthCheck} runs between {@link #start()} and {@link #stop()}.
   */
  public DefaultTroubleshootingService(List<TroubleshootingOperation> operations, SchedulerService schedulerService,
                                       PeriodicDnsHealthCheck dnsHealthCheck) {
    this.schedulerService = schedulerService;
    this.dnsHealthCheck = dnsHealthCheck;
    for (TroubleshootingOperation operation : operations) {
      // Only these two types receive extra dependencies. The TCP probe gets the scheduler service,
      // and the platform connectivity check gets the same DNS health check instance that start and
      // stop control.
      if (operation instanceof StaticTcpProbingOperation) {
        ((StaticTcpProbingOperation) operation).withSchedulerService(schedulerService);
      } else if (operation instanceof PlatformConnectivityOperation) {
        ((PlatformConnectivityOperation) operation).withDnsHealthCheck(dnsHealthCheck);
      }
      this.operations.put(operation.getDefinition().getName(), operation);
    }
  }

  private static List<TroubleshootingOperation> createOperations(DeploymentService deploymentService,
                                                                 ServiceRepository serviceRepository) {
    List<TroubleshootingOperation> operations = new ArrayList<>();
    operations.add(new ConnectorsStateOperation(deploymentService));
    operations.add(new JvmAgentsOperation());
    operations.add(new SystemInfoOperation());
    operations.add(new ConnectionCountOperation());
    operations.add(new ErrorMetricsOperation(deploymentService));
    operations.add(new HealthSignalsOperation(deploymentService));
    operations.add(new KeyStoreInventoryOperation(deploymentService));
    operations.add(new LiveConnectivityTestOperation(deploymentService, serviceRepository));
    operations.add(new MemoryDetailOperation());
    operations.add(new NetworkInfoOperation());
    operations.add(new OtelExportersStateOperation(deploymentService));
    operations.add(new PlatformConnectivityOperation());
    operations.add(new StaticTcpProbingOperation(deploymentService));
    return operations;
  }

  @Override
  public void start() {
    // Hands the scheduler service to the health check; the same service was given to the TCP
    // probing operation at construction.
    dnsHealthCheck.start(schedulerService);
  }

  @Override
  public void stop() {
    dnsHealthCheck.stop();
  }

  @Override
  public List<TroubleshootingOperationDefinition> getAvailableOperations() {
    List<TroubleshootingOperationDefinition> definitions = new ArrayList<>();
    for (TroubleshootingOperation operation : operations.values()) {
      definitions.add(operation.getDefinition());
    }
    return definitions;
  }

  @Override
  public String executeOperation(String operationName, Map<String, String> arguments)
      throws TroubleshootingOperationException {
    TroubleshootingOperation operation = operations.get(operationName);
    if (operation == null) {
      // The message lists the registered names in registration order, e.g. Unknown operation
      // 'foo'; available: [a, b].
      throw new TroubleshootingOperationException("Unknown operation '" + operationName + "'; available: "
          + operations.keySet());
    }
    // A null argument map is treated as no arguments.
    Map<String, String> given = arguments != null ? arguments : Collections.emptyMap();
    List<ArgumentDefinition> declared = operation.getDefinition().getArgumentDefinitions();
    // Every given name must exactly match a declared argument name. This check runs before the
    // required-argument check, so an unknown name is reported even when a required one is also
    // missing.
    for (String argumentName : given.keySet()) {
      if (declared.stream().noneMatch(argument -> argument.getName().equals(argumentName))) {
        throw new TroubleshootingOperationException("Unknown argument '" + argumentName + "' for operation '" + operationName
            + "'");
      }
    }
    for (ArgumentDefinition argument : declared) {
      // Map.get returns null both for an absent key and for a key mapped to null, so a required
      // argument given with a null value counts as missing. An empty string passes.
      if (argument.isRequired() && given.get(argument.getName()) == null) {
        throw new TroubleshootingOperationException("Missing required argument '" + argument.getName() + "' for operation '"
            + operationName + "'");
      }
    }
    // Output is buffered in memory and returned only on success; any text written before a failure
    // is discarded.
    StringWriter writer = new StringWriter();
    // IOException and unchecked exceptions are wrapped with the operation name and cause. Errors
    // are not caught and propagate to the caller.
    try {
      operation.getCallback().execute(given, writer);
    } catch (IOException | RuntimeException e) {
      throw new TroubleshootingOperationException("Operation '" + operationName + "' failed: " + e.getMessage(), e);
    }
    return writer.toString();
  }

  @Override
  public String executeAllOperations() {
    StringBuilder report = new StringBuilder();
    for (TroubleshootingOperation operation : operations.values()) {
      // On-demand-only operations are left out of the combined report entirely, with no header.
      if (operation.isRunOnDemandOnly()) {
        continue;
      }
      String name = operation.getDefinition().getName();
      report.append("=== ").append(name).append(" ===").append(lineSeparator());
      try {
        // Goes through the same validation as a named call, with an empty map. An operation with a
        // required argument therefore appears here as a missing-argument message instead of
        // output.
        report.append(executeOperation(name, Collections.emptyMap()));
      } catch (TroubleshootingOperationException e) {
        // A failure is written in parentheses under its header, e.g. (Operation 'x' failed:
        // timeout), and the loop continues with the next operation.
        report.append("(").append(e.getMessage()).append(")").append(lineSeparator());
      }
      report.append(lineSeparator());
    }
    return report.toString();
  }
}
