package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.config.internal.context.ConnectionsDataExtractor;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only the DeploymentService and an optional SchedulerService. The static report
 * methods take every collaborator as a parameter, so they can run with other connectors, TLS
 * inspectors, process runners and route sources.
 */
public class StaticTcpProbingOperation implements TroubleshootingOperation {

  public static final String STATIC_TCP_PROBING_OPERATION_NAME = "staticTcpProbing";
  public static final String STATIC_TCP_PROBING_OPERATION_DESCRIPTION =
      "For each deployed application, statically extracts the configured connection host/port targets "
      + "from the application AST and performs a stateless raw TCP probe (plus a TLS certificate-chain "
      + "capture on TLS-typical ports) against each target. It does not use the live connector code "
      + "path nor interact with the connection pool, so it runs routinely as part of the full "
      + "diagnostics run and of the shutdown diagnostics capture.";

  public static final String APPLICATION_ARGUMENT_NAME = "application";
  public static final String APPLICATION_ARGUMENT_DESCRIPTION =
      "Application to statically probe connections for. If absent, all applications are included.";

  /**
   * Connect timeout passed to runProbes for each endpoint. It is separate from the per-application
   * deadline that bounds probing as a whole.
   */
  static final int STATIC_PROBE_CONNECT_TIMEOUT_MILLIS = 2000;

  /**
   * Per-application deadline. A single named application gets the full value, and writeForAll uses
   * it as the cap for each application. TLS inspection later uses whatever is left of it.
   */
  static final long STATIC_PROBE_DEADLINE_MILLIS = 3500L;

  /**
   * Wall-clock budget shared by all applications in writeForAll. It is checked only before each
   * application starts, so an application that is already running is not cut short by it.
   */
  static final long STATIC_PROBE_TOTAL_BUDGET_MILLIS = 20_000L;

  /**
   * TLS inspection runs only for successful probes whose port is in this set. A target on any
   * other port gets no certificate-chain section, even if it speaks TLS.
   */
  static final Set<Integer> AUTO_TLS_PORTS = Set.of(443, 8443);

  /**
   * Upper bound for the path MTU estimate. The remaining native-diagnostics budget is used instead
   * when it is smaller.
   */
  static final long PATH_MTU_PING_TIMEOUT_MILLIS = 1_000L;

  /**
   * Upper bound for one traceroute. The remaining native-diagnostics budget is used instead when
   * it is smaller.
   */
  static final long TRACEROUTE_TIMEOUT_MILLIS = 5_000L;

  /**
   * Budget for ping and traceroute across all failed targets of one application. Its clock starts
   * after probing returns, and it is shared by every failed target, which run these diagnostics
   * one at a time.
   */
  static final long NATIVE_FAILURE_DIAGNOSTICS_BUDGET_MILLIS = 15_000L;

  private static final Supplier<DnsHealthCheck.Result> PRODUCTION_DNS_HEALTH_CHECK =
      () -> DnsHealthCheck.check(InetAddress::getAllByName);

  private static volatile Supplier<DnsHealthCheck.Result> dnsHealthCheckSupplier =
      PRODUCTION_DNS_HEALTH_CHECK;

  private static final Supplier<NetworkInterfaceStatsCheck.StatsResult> PRODUCTION_NETWORK_STATS_CHECK =
      () -> NetworkInterfaceStatsCheck.check(NetworkInterfaceStatsCheck.defaultLineSource());

  /**
   * Read on every callback invocation. It is volatile so that a replacement set through the
   * testing hooks is seen by the thread that runs the callback.
   */
  private static volatile Supplier<NetworkInterfaceStatsCheck.StatsResult> networkStatsCheckSupplier =
      PRODUCTION_NETWORK_STATS_CHECK;

  /**
   * The field is static, so the replacement applies to every instance until
   * resetDnsHealthCheckForTesting restores the production supplier.
   */
  static void setDnsHealthCheckForTesting(Supplier<DnsHealthCheck.Result> supplier) {
    dnsHealthCheckSupplier = supplier;
  }

  static void resetDnsHealthCheckForTesting() {
    dnsHealthCheckSupplier = PRODUCTION_DNS_HEALTH_CHECK;
  }

  /**
   * This replaces the supplier for every instance because the field is static.
   * resetNetworkStatsCheckForTesting must be called afterwards to restore the production check.
   */
  static void setNetworkStatsCheckForTesting(Supplier<NetworkInterfaceStatsCheck.StatsResult> supplier) {
    networkStatsCheckSupplier = supplier;
  }

  static void resetNetworkStatsCheckForTesting() {
    networkStatsCheckSupplier = PRODUCTION_NETWORK_STATS_CHECK;
  }

  private static final TroubleshootingOperationDefinition DEFINITION = createDefinition();

  private static final Logger LOGGER = LoggerFactory.getLogger(StaticTcpProbingOperation.class);

  private final DeploymentService deploymentService;

  /**
   * Null until withSchedulerService is called; while it is null, per-target work runs sequentially
   * on the calling thread. It is volatile so that a service set after the callback was created is
   * seen when the callback runs.
   */
  private volatile SchedulerService schedulerService;

  public StaticTcpProbingOperation(final DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  public void withSchedulerService(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return DEFINITION;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The argument map is read on each invocation, so one callback instance serves both the
    // all-applications form and the single-application form.
    return (arguments, writer) -> {
      // Interface statistics are written once, before any application section, whichever form was
      // requested.
      NetworkInterfaceStatsCheck.render(writer, networkStatsCheckSupplier.get());
      final String applicationName = arguments.get(APPLICATION_ARGUMENT_NAME);
      if (applicationName == null) {
        writeForAll(writer);
      } else {
        writeForApplicationName(applicationName, writer);
      }
    };
  }

  /**
   * A single named application is not subject to the overall budget and gets the full
   * per-application deadline.
   */
  private void writeForApplicationName(final String applicationName, final Writer writer) throws IOException {
    final Application application;
    // A lookup failure becomes one output line instead of propagating, so the callback still
    // completes.
    try {
      application = deploymentService.findApplication(applicationName);
    } catch (final Exception e) {
      LOGGER.info("Static TCP probing could not look up application '{}'", applicationName, e);
      writer.write(RenderingUtils.redactUserInfo("(error looking up application '" + applicationName + "': "
          + RenderingUtils.reason(e) + ")")
          + System.lineSeparator());
      return;
    }
    // A null lookup result means there is no such application, and nothing else is written for it.
    if (application == null) {
      writer.write("Application '" + applicationName + "' not found." + System.lineSeparator());
      return;
    }
    // Resolved on each call, so it reflects the current schedulerService, or is null when none is
    // set, which means sequential execution.
    final Scheduler targetFanoutScheduler = resolveTargetFanoutScheduler(schedulerService);
    writeForApplication(application, writer, STATIC_PROBE_DEADLINE_MILLIS, schedulerService, targetFanoutScheduler);
  }

  /**
   * Any throwable from listing, errors included, is caught and written as a line, so this step
   * never makes the operation fail.
   */
  private void writeForAll(final Writer writer) throws IOException {
    final List<Application> applications;
    try {
      applications = deploymentService.getApplications();
    } catch (final Throwable t) {
      LOGGER.info("Static TCP probing could not list deployed applications", t);
      writer.write(RenderingUtils.redactUserInfo("(error listing deployed applications: " + RenderingUtils.reason(t) + ")")
          + System.lineSeparator());
      return;
    }
    // An empty list writes a single line and no summary, because there is nothing to probe.
    if (applications.isEmpty()) {
      writer.write("No applications deployed." + System.lineSeparator());
      return;
    }
    writeForAll(applications, writer, STATIC_PROBE_TOTAL_BUDGET_MILLIS, schedulerService);
  }

  /**
   * Package-visible, so the budget and scheduler can be given directly. The instance variant
   * passes STATIC_PROBE_TOTAL_BUDGET_MILLIS and the current schedulerService.
   */
  static void writeForAll(final List<Application> applications, final Writer writer, final long totalBudgetMillis,
                          final SchedulerService schedulerService)
      throws IOException {
    // Fetched once and reused for every application.
    final Scheduler targetFanoutScheduler = resolveTargetFanoutScheduler(schedulerService);
    // The deadline is kept in System.nanoTime, which is monotonic, so changes to the wall clock do
    // not stretch or shrink the budget.
    final long overallDeadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalBudgetMillis);
    for (int i = 0; i < applications.size(); i++) {
      // Worked example: with a 20000 ms budget and applications taking about 3500 ms each, the
      // sixth starts with about 2500 ms left and gets that as its deadline. The seventh then finds
      // the remaining time at or below zero.
      final long remainingMillis =
          TimeUnit.NANOSECONDS.toMillis(overallDeadlineNanos - System.nanoTime());
      if (remainingMillis <= 0) {
        // The count includes the current application and all after it: with 10 applications and
        // the budget gone at index 6, it reports 4 skipped.
        writer.write("("
            + (applications.size() - i) + " remaining application(s) skipped: static-probe overall wall-clock budget "
            + "exhausted)"
            + System.lineSeparator());
        break;
      }
      // Each application gets at most the per-application deadline, capped by what is left of the overall budget.
      final long applicationDeadline = Long.min(remainingMillis, STATIC_PROBE_DEADLINE_MILLIS);
      writeForApplication(applications.get(i), writer, applicationDeadline, schedulerService,
                          targetFanoutScheduler);
    }
  }

  /**
   * A null SchedulerService yields a null Scheduler, which runTargetTasks takes as the signal to
   * run tasks inline.
   */
  private static Scheduler resolveTargetFanoutScheduler(final SchedulerService schedulerService) {
    return schedulerService == null ? null : schedulerService.ioScheduler();
  }

  private static void writeForApplication(final Application application, final Writer writer,
                                          final long probeDeadlineMillis,
                                          final SchedulerService schedulerService,
                                          final Scheduler targetFanoutScheduler)
      throws IOException {
    // The name is read defensively, so a failing getArtifactName still leaves a label for every
    // message below.
    final String applicationName = safeName(application);
    final List<ConnectionsDataExtractor.ConnectionData> connections;
    // Only the data extraction sits in this try. The probing and rendering below are outside it,
    // so their exceptions propagate to the caller.
    try {
      final ArtifactContext artifactContext = application.getArtifactContext();
      // A null artifact context is reported as not started, and the application is skipped without
      // a summary line.
      if (artifactContext == null) {
        writer.write("Application '" + applicationName + "' has no artifact context (not started); skipping."
            + System.lineSeparator());
        return;
      }
      final ConnectionsDataExtractor connectionsDataExtractor =
          lookupConnectionsDataExtractor(artifactContext.getRegistry());
      // Without an extractor in the registry there is no connection data to probe.
      if (connectionsDataExtractor == null) {
        writer.write("Application '" + applicationName + "' has no cached connection data available; skipping."
            + System.lineSeparator());
        return;
      }
      connections = connectionsDataExtractor.getConnections();
    } catch (final Throwable t) {
      LOGGER.info("Static TCP probing failed for application '{}'", applicationName, t);
      writer.write(RenderingUtils.redactUserInfo("(error probing application '" + applicationName + "': "
          + RenderingUtils.reason(t) + ")")
          + System.lineSeparator());
      return;
    }

    // The production collaborators are wired here. The package-visible writeApplicationReport
    // overloads take each of them as a parameter instead.
    writeApplicationReport(applicationName, connections, PlatformConnectivityOperation.socketConnector(),
                           PlatformConnectivityOperation::inspectTls, NativeNetworkDiagnostics
                               .defaultProcessRunner(schedulerService),
                           ProcRouteCheck.defaultLineSource(), probeDeadlineMillis, STATIC_PROBE_CONNECT_TIMEOUT_MILLIS,
                           NATIVE_FAILURE_DIAGNOSTICS_BUDGET_MILLIS, writer, new Indenter(),
                           targetFanoutScheduler);
  }

  /**
   * A null registry and a missing registry entry both return null, which the caller writes as a
   * skip.
   */
  private static ConnectionsDataExtractor lookupConnectionsDataExtractor(final Registry registry) {
    if (registry == null) {
      return null;
    }
    return registry.lookupByType(ConnectionsDataExtractor.class).orElse(null);
  }

  /**
   * Overload with a fresh root Indenter and no scheduler, so target tasks run sequentially on the
   * caller's thread.
   */
  static void writeApplicationReport(final String applicationName,
                                     final List<ConnectionsDataExtractor.ConnectionData> connections,
                                     final PlatformConnectivityOperation.Connector connector,
                                     final TlsInspector tlsInspector,
                                     final NativeNetworkDiagnostics.ProcessRunner processRunner,
                                     final NetworkInterfaceStatsCheck.LineSource routeLineSource,
                                     final long probeDeadlineMillis,
                                     final int connectTimeoutMillis,
                                     final long nativeFailureDiagnosticsBudgetMillis, final Writer writer)
      throws IOException {
    writeApplicationReport(applicationName, connections, connector, tlsInspector, processRunner,
                           routeLineSource, probeDeadlineMillis, connectTimeoutMillis,
                           nativeFailureDiagnosticsBudgetMillis, writer, new Indenter(), (SchedulerService) null);
  }

  /**
   * Same, but with a caller-supplied indent. The cast picks the overload that takes a
   * SchedulerService rather than the one that takes a Scheduler.
   */
  static void writeApplicationReport(final String applicationName,
                                     final List<ConnectionsDataExtractor.ConnectionData> connections,
                                     final PlatformConnectivityOperation.Connector connector,
                                     final TlsInspector tlsInspector,
                                     final NativeNetworkDiagnostics.ProcessRunner processRunner,
                                     final NetworkInterfaceStatsCheck.LineSource routeLineSource,
                                     final long probeDeadlineMillis,
                                     final int connectTimeoutMillis,
                                     final long nativeFailureDiagnosticsBudgetMillis, final Writer writer,
                                     final Indenter indent)
      throws IOException {
    writeApplicationReport(applicationName, connections, connector, tlsInspector, processRunner,
                           routeLineSource, probeDeadlineMillis, connectTimeoutMillis,
                           nativeFailureDiagnosticsBudgetMillis, writer, indent, (SchedulerService) null);
  }

  /**
   * Turns a SchedulerService into its I/O scheduler, or null, then delegates to the overload that
   * does the work.
   */
  static void writeApplicationReport(final String applicationName,
                                     final List<ConnectionsDataExtractor.ConnectionData> connections,
                                     final PlatformConnectivityOperation.Connector connector,
                                     final TlsInspector tlsInspector,
                                     final NativeNetworkDiagnostics.ProcessRunner processRunner,
                                     final NetworkInterfaceStatsCheck.LineSource routeLineSource,
                                     final long probeDeadlineMillis,
                                     final int connectTimeoutMillis,
                                     final long nativeFailureDiagnosticsBudgetMillis, final Writer writer,
                                     final Indenter indent,
                                     final SchedulerService schedulerService)
      throws IOException {
    final Scheduler targetFanoutScheduler = resolveTargetFanoutScheduler(schedulerService);
    writeApplicationReport(applicationName, connections, connector, tlsInspector, processRunner,
                           routeLineSource, probeDeadlineMillis, connectTimeoutMillis,
                           nativeFailureDiagnosticsBudgetMillis, writer, indent, targetFanoutScheduler);
  }

  /**
   * Does the work for one application. Each connection yields one block of output in its original
   * order, probes run once for all probeable endpoints, and the per-target follow-up runs on the
   * given scheduler, or inline when it is null.
   */
  static void writeApplicationReport(final String applicationName,
                                     final List<ConnectionsDataExtractor.ConnectionData> connections,
                                     final PlatformConnectivityOperation.Connector connector,
                                     final TlsInspector tlsInspector,
                                     final NativeNetworkDiagnostics.ProcessRunner processRunner,
                                     final NetworkInterfaceStatsCheck.LineSource routeLineSource,
                                     final long probeDeadlineMillis,
                                     final int connectTimeoutMillis,
                                     final long nativeFailureDiagnosticsBudgetMillis, final Writer writer,
                                     final Indenter indent,
                                     final Scheduler scheduler)
      throws IOException {
    // The header is written before any check, so even an application with no connections gets its
    // heading.
    writer.write(indent + "Application '" + applicationName + "':" + System.lineSeparator());

    final Indenter fieldIndent = indent.child();

    // An empty connection list produces just the header and this line, with no summary.
    if (connections.isEmpty()) {
      writer.write(fieldIndent + "(no connections found in the application AST)" + System.lineSeparator());
      return;
    }

    // targets keeps every connection, skipped or not. endpoints holds only the probeable ones, in
    // the same relative order, which the index mapping below depends on.
    final List<Target> targets = new ArrayList<>(connections.size());
    final List<PlatformConnectivityOperation.Endpoint> endpoints = new ArrayList<>();
    for (final ConnectionsDataExtractor.ConnectionData data : connections) {
      final Target target = classify(data);
      targets.add(target);
      if (target.endpoint() != null) {
        endpoints.add(target.endpoint());
      }
    }

    // This starts before probing, so TLS inspection later gets only what the probes left of the
    // per-application deadline.
    final long applicationDeadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(probeDeadlineMillis);

    // Endpoints are probed in waves of 16; the probe deadline is split evenly across the waves.
    final int waves = endpoints.isEmpty() ? 1 : (endpoints.size() + 16 - 1) / 16;
    // Worked example: 40 endpoints make (40 + 15) / 16 = 3 waves, so each wave gets 3500 / 3 =
    // 1166 ms. With no endpoints, waves is 1, so the division is never by zero. The max with 1
    // keeps a tiny deadline positive: 2 ms over 3 waves gives 1, not 0.
    final long perWaveProbeDeadlineMillis = Math.max(1L, probeDeadlineMillis / waves);

    // The mapping below expects one report per endpoint, in the order the endpoints were given,
    // because it walks the reports with a single counter.
    final List<PlatformConnectivityOperation.EndpointReport> reports =
        PlatformConnectivityOperation.runProbes(endpoints, connector, perWaveProbeDeadlineMillis, connectTimeoutMillis);

    // The native-diagnostics clock starts after probing returns, so probe time does not use up the
    // ping/traceroute budget.
    final long nativeDiagnosticsDeadlineNanos =
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(nativeFailureDiagnosticsBudgetMillis);
    final Indenter detailIndent = fieldIndent.child();

    // Reports only exist for probed targets; map them back to the position of each target.
    final List<PlatformConnectivityOperation.ProbeResult> resultsByTargetIndex = new ArrayList<>(targets.size());
    // reportIndex advances only for probed targets. For targets [probed, skipped, probed], the
    // results become [reports[0], null, reports[1]].
    int reportIndex = 0;
    for (final Target target : targets) {
      resultsByTargetIndex.add(target.endpoint() == null ? null : reports.get(reportIndex++).result());
    }

    // Serializes the native (ping/traceroute) diagnostics so that only one runs at a time.
    final Object nativeDiagnosticsGate = new Object();

    // Each task captures its own target and result through per-iteration final locals. Tasks are
    // built in target order, so outcomes come back in that order.
    final List<Supplier<TargetOutcome>> tasks = new ArrayList<>(targets.size());
    for (int i = 0; i < targets.size(); i++) {
      final Target target = targets.get(i);
      final PlatformConnectivityOperation.ProbeResult result = resultsByTargetIndex.get(i);
      tasks.add(() -> buildTargetOutcome(target, result, tlsInspector, processRunner, routeLineSource,
                                         applicationDeadlineNanos, nativeDiagnosticsDeadlineNanos,
                                         fieldIndent, detailIndent, nativeDiagnosticsGate));
    }

    // The join waits until the later of the two deadlines plus a 2000 ms grace. With the defaults,
    // the native deadline ends 15000 ms after probing, which is always later than the 3500 ms
    // application deadline. The join therefore waits up to about 17000 ms from the end of probing.
    final long joinDeadlineNanos = Long.max(applicationDeadlineNanos, nativeDiagnosticsDeadlineNanos)
        + TimeUnit.MILLISECONDS.toNanos(2000);
    final List<TargetOutcome> outcomes = runTargetTasks(tasks, scheduler, joinDeadlineNanos, fieldIndent);

    int okCount = 0;
    int failedCount = 0;
    int skippedCount = 0;
    // One slot per FailureCategory, indexed by ordinal, so adding a category enlarges the array
    // automatically.
    final int[] failureCategories = new int[FailureCategory.values().length];
    for (final TargetOutcome outcome : outcomes) {
      // Rendered text is written in task order, even though tasks may finish in any order on the
      // scheduler.
      writer.write(outcome.rendered());
      switch (outcome.status()) {
        case OK -> okCount++;
        // Only FAILED outcomes carry a category. OK and SKIPPED outcomes carry null, so the array
        // is indexed only in this branch.
        case FAILED -> {
          failedCount++;
          failureCategories[outcome.failureCategory().ordinal()]++;
        }
        case SKIPPED -> skippedCount++;
      }
    }

    writeSummary(writer, okCount, failedCount, skippedCount, failureCategories, fieldIndent);
  }

  /**
   * Without a scheduler, each task runs inline and in order, with no join deadline, so a slow
   * target delays the whole report.
   */
  private static List<TargetOutcome> runTargetTasks(final List<Supplier<TargetOutcome>> tasks,
                                                    final Scheduler scheduler, final long joinDeadlineNanos,
                                                    final Indenter fieldIndent) {
    if (scheduler == null) {
      final List<TargetOutcome> outcomes = new ArrayList<>(tasks.size());
      for (final Supplier<TargetOutcome> task : tasks) {
        outcomes.add(task.get());
      }
      return outcomes;
    }

    // All tasks are submitted before any is awaited, so they can run concurrently up to the
    // scheduler's capacity.
    final List<Future<TargetOutcome>> futures = new ArrayList<>(tasks.size());
    final Thread callingThread = Thread.currentThread();
    final ClassLoader previousContextClassLoader = callingThread.getContextClassLoader();
    // The calling thread's context class loader is switched to this class's loader only while
    // submitting. It is restored in finally, even if a submit throws.
    callingThread.setContextClassLoader(StaticTcpProbingOperation.class.getClassLoader());
    try {
      for (final Supplier<TargetOutcome> task : tasks) {
        futures.add(scheduler.submit(task::get));
      }
    } finally {
      callingThread.setContextClassLoader(previousContextClassLoader);
    }

    final List<TargetOutcome> outcomes = new ArrayList<>(tasks.size());
    for (final Future<TargetOutcome> future : futures) {
      try {
        // The remaining time shrinks with each wait. Once the deadline has passed it is 0, so
        // later futures are taken only if they are already done.
        final long remaining = Long.max(0, joinDeadlineNanos - System.nanoTime());
        outcomes.add(future.get(remaining, TimeUnit.NANOSECONDS));
      } catch (final Throwable t) {
        if (t instanceof InterruptedException) {
          // Re-sets the interrupt status that the InterruptedException cleared, so callers further
          // up can still see the interruption.
          Thread.currentThread().interrupt();
        }
        // Cancelling with interruption asks a still-running task to stop after its slot has been
        // filled with the did-not-complete line.
        future.cancel(true);
        LOGGER.info("A per-target diagnostics task did not complete", t);
        outcomes.add(new TargetOutcome(fieldIndent + "(target report did not complete: " + RenderingUtils.reason(t) + ")"
            + System.lineSeparator(), Outcome.FAILED, FailureCategory.OTHER));
      }
    }
    return outcomes;
  }

  /**
   * Builds one target's output in a StringWriter, so concurrent tasks never write to the shared
   * Writer. The caller writes each buffer later, in target order.
   */
  private static TargetOutcome buildTargetOutcome(final Target target,
                                                  final PlatformConnectivityOperation.ProbeResult result,
                                                  final TlsInspector tlsInspector,
                                                  final NativeNetworkDiagnostics.ProcessRunner processRunner,
                                                  final NetworkInterfaceStatsCheck.LineSource routeLineSource,
                                                  final long applicationDeadlineNanos,
                                                  final long nativeDiagnosticsDeadlineNanos,
                                                  final Indenter fieldIndent, final Indenter detailIndent,
                                                  final Object nativeDiagnosticsGate) {
    final StringWriter buffer = new StringWriter();
    try {
      // A null endpoint marks a target that classify skipped. Its result is null and is not
      // touched.
      if (target.endpoint() == null) {
        writeTargetLine(buffer, "SKIPPED", target.data(), null, target.skipReason(), fieldIndent);
        return new TargetOutcome(buffer.toString(), Outcome.SKIPPED, null);
      }
      // Successful probes get the route check and, on TLS ports, certificate inspection. No native
      // diagnostics run for them.
      if (result.ok()) {
        writeTargetLine(buffer, "OK", target.data(), result, null, fieldIndent);
        maybeWriteRouteCheck(buffer, result, routeLineSource);
        maybeWriteTlsInspection(buffer, target.endpoint(), tlsInspector, applicationDeadlineNanos,
                                detailIndent);
        return new TargetOutcome(buffer.toString(), Outcome.OK, null);
      } else {
        writeTargetLine(buffer, "FAILED", target.data(), result, null, fieldIndent);
        maybeWriteRouteCheck(buffer, result, routeLineSource);
        // Only ping and traceroute sit inside the gate. The target line and route check are
        // rendered outside it, so another target's diagnostics do not hold them up, and all gated
        // runs draw on the same native deadline.
        synchronized (nativeDiagnosticsGate) {
          maybeWriteFailureDiagnostics(buffer, target.endpoint(), result, processRunner,
                                       nativeDiagnosticsDeadlineNanos, detailIndent);
        }
        // The category comes from the failure-reason text, so it is always non-null for FAILED
        // outcomes built here.
        return new TargetOutcome(buffer.toString(), Outcome.FAILED, FailureCategory.classify(result.failureReason()));
      }
    } catch (IOException e) {
      return new TargetOutcome(buffer.toString(), Outcome.FAILED, FailureCategory.OTHER);
    }
  }

  private enum Outcome {
    OK, FAILED, SKIPPED
  }

  /**
   * rendered holds the complete text for one target, including line separators. failureCategory is
   * non-null only when status is FAILED.
   */
  private record TargetOutcome(String rendered, Outcome status, FailureCategory failureCategory) {

  }

  /**
   * Worked examples: a port of " 8443 " becomes 8443 after trimming. "${http.port}" fails parsing,
   * and "0" or "-1" fail the positive check, so all three are skipped. The host is checked only
   * for null or blank and is passed on unchanged.
   */
  private static Target classify(final ConnectionsDataExtractor.ConnectionData data) {
    final String host = data.host();
    if (host == null || host.isBlank()) {
      return Target.skipped(data);
    }
    final String port = data.port();
    if (port == null || port.isBlank()) {
      return Target.skipped(data);
    }
    final int portNumber;
    try {
      portNumber = Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      return Target.skipped(data);
    }
    if (portNumber <= 0) {
      return Target.skipped(data);
    }
    // The endpoint carries the connection identifier together with the host and parsed port.
    return Target.probed(data, new PlatformConnectivityOperation.Endpoint(host, portNumber, data.identifier()));
  }

  /**
   * Overload whose default indent is two levels below the root, the same depth as detailIndent in
   * writeApplicationReport.
   */
  static void maybeWriteTlsInspection(final Writer writer,
                                      final PlatformConnectivityOperation.Endpoint endpoint,
                                      final TlsInspector tlsInspector,
                                      final long applicationDeadlineNanos)
      throws IOException {
    maybeWriteTlsInspection(writer, endpoint, tlsInspector, applicationDeadlineNanos,
                            new Indenter().child().child());
  }

  static void maybeWriteTlsInspection(final Writer writer,
                                      final PlatformConnectivityOperation.Endpoint endpoint,
                                      final TlsInspector tlsInspector,
                                      final long applicationDeadlineNanos,
                                      final Indenter indent)
      throws IOException {
    // The port check comes before the budget check, so a non-TLS port writes nothing even when the
    // budget is gone.
    if (!AUTO_TLS_PORTS.contains(endpoint.port())) {
      return;
    }
    // This uses the per-application deadline, so a target inspected late may get only a few
    // milliseconds, or none.
    final long remainingMillis = TimeUnit.NANOSECONDS.toMillis(applicationDeadlineNanos - System.nanoTime());
    if (remainingMillis <= 0) {
      writer.write(indent + "(TLS not inspected: static-probe application budget exhausted)"
          + System.lineSeparator());
      return;
    }
    final PlatformConnectivityOperation.TlsInspectionResult result;
    try {
      // The remaining time is clamped to Integer.MAX_VALUE before the int cast, so a very large
      // remainder cannot wrap to a negative timeout.
      result = tlsInspector.inspect(endpoint.host(), endpoint.port(),
                                    (int) Long.min(remainingMillis, Integer.MAX_VALUE));
    } catch (final Throwable t) {
      LOGGER.info("TLS inspection failed for {}:{}", endpoint.host(), endpoint.port(), t);
      writer.write(indent + RenderingUtils.redactUserInfo("(TLS not inspected: " + RenderingUtils.reason(t) + ")")
          + System.lineSeparator());
      return;
    }
    PlatformConnectivityOperation.renderTlsInspection(writer, endpoint.host(), result, indent);
  }

  /**
   * Only the first resolved IP is checked. When there are no resolved IPs, nothing is written.
   */
  static void maybeWriteRouteCheck(final Writer writer,
                                   final PlatformConnectivityOperation.ProbeResult result,
                                   final NetworkInterfaceStatsCheck.LineSource routeLineSource)
      throws IOException {
    if (result.resolvedIps().isEmpty()) {
      return;
    }
    final ProcRouteCheck.RouteCheckResult routeCheck = ProcRouteCheck.check(
                                                                            routeLineSource, result.resolvedIps().get(0));
    ProcRouteCheck.render(writer, routeCheck);
  }

  /**
   * Overload whose default indent is two levels below the root, the same depth as detailIndent in
   * writeApplicationReport.
   */
  static void maybeWriteFailureDiagnostics(final Writer writer,
                                           final PlatformConnectivityOperation.Endpoint endpoint,
                                           final PlatformConnectivityOperation.ProbeResult result,
                                           final NativeNetworkDiagnostics.ProcessRunner processRunner,
                                           final long nativeDiagnosticsDeadlineNanos)
      throws IOException {
    maybeWriteFailureDiagnostics(writer, endpoint, result, processRunner, nativeDiagnosticsDeadlineNanos,
                                 new Indenter().child().child());
  }

  static void maybeWriteFailureDiagnostics(final Writer writer,
                                           final PlatformConnectivityOperation.Endpoint endpoint,
                                           final PlatformConnectivityOperation.ProbeResult result,
                                           final NativeNetworkDiagnostics.ProcessRunner processRunner,
                                           final long nativeDiagnosticsDeadlineNanos,
                                           final Indenter indent)
      throws IOException {
    // The budget is checked before each native step, so either step can be cut, each with its own
    // message.
    long remainingMillis = TimeUnit.NANOSECONDS.toMillis(nativeDiagnosticsDeadlineNanos - System.nanoTime());
    if (remainingMillis <= 0) {
      writer.write(indent + "(path MTU / traceroute not attempted: native-diagnostics budget exhausted)"
          + System.lineSeparator());
      return;
    }
    // Prefers the first resolved IP, the same address the route check examined. It falls back to
    // the configured host name when resolution gave none.
    final String host = result.resolvedIps().isEmpty() ? endpoint.host() : result.resolvedIps().get(0);
    // Example: with 600 ms of budget left the ping limit is 600 ms; with 9000 ms left it is capped
    // at 1000 ms.
    final NativeNetworkDiagnostics.PathMtuResult pathMtu = NativeNetworkDiagnostics.estimatePathMtu(host,
                                                                                                    processRunner,
                                                                                                    Long.min(remainingMillis,
                                                                                                             PATH_MTU_PING_TIMEOUT_MILLIS));
    NativeNetworkDiagnostics.renderPathMtu(writer, pathMtu, indent);
    // Recomputed after the ping, because the ping's own run time has used part of the budget.
    remainingMillis = TimeUnit.NANOSECONDS.toMillis(nativeDiagnosticsDeadlineNanos - System.nanoTime());
    if (remainingMillis <= 0) {
      writer.write(indent + "(traceroute not attempted: native-diagnostics budget exhausted)"
          + System.lineSeparator());
      return;
    }
    // Traceroute also gets the target port, and its limit is the remaining budget capped at 5000
    // ms.
    final NativeNetworkDiagnostics.TracerouteResult traceroute = NativeNetworkDiagnostics.traceroute(host,
                                                                                                     endpoint.port(),
                                                                                                     processRunner,
                                                                                                     Long.min(remainingMillis,
                                                                                                              TRACEROUTE_TIMEOUT_MILLIS));
    NativeNetworkDiagnostics.renderTraceroute(writer, traceroute, indent);
  }

  private static void writeTargetLine(final Writer writer, final String status,
                                      final ConnectionsDataExtractor.ConnectionData data,
                                      final PlatformConnectivityOperation.ProbeResult result,
                                      final String skipReason, final Indenter indent)
      throws IOException {
    // A null or blank host or port prints as None. The port shown is the raw configured text, not
    // the parsed number.
    final String host = (data.host() != null && !data.host().isBlank()) ? data.host() : "None";
    final String port = (data.port() != null && !data.port().isBlank()) ? data.port() : "None";
    final String ips = (result != null && !result.resolvedIps().isEmpty()) ? result.resolvedIps().toString() : "None";

    final StringBuilder line = new StringBuilder();
    // %-7s pads the status to seven characters, the length of SKIPPED, so the OK and FAILED lines
    // align with it.
    line.append(String.format("%-7s ", status));
    line.append(data.location()).append("(").append(data.identifier()).append(")");
    line.append(" host=").append(host);
    line.append(" port=").append(port);
    line.append(" ips=").append(ips);
    // Resolution details and durations appear only when a probe result exists, so SKIPPED lines
    // end with ips=None and the skip reason.
    if (result != null) {
      line.append(String.format(" resolution=%s (%d ms)", result.resolutionMethod().label(), result.resolutionMillis()));
      line.append(String.format(" (%d ms)", result.durationMillis()));
    }
    // A skip reason takes precedence. A failure reason is appended only for a probed, non-OK
    // result.
    if (skipReason != null) {
      line.append(" : ").append(skipReason);
    } else if (result != null && !result.ok()) {
      line.append(" : ").append(result.failureReason());
    }
    // The whole line, including location, identifier and failure reason, passes through
    // redactUserInfo before it is written.
    writer.write(indent + RenderingUtils.redactUserInfo(line.toString()) + System.lineSeparator());
  }

  private static void writeSummary(final Writer writer, final int okCount, final int failedCount,
                                   final int skippedCount, final int[] failureCategories,
                                   final Indenter indent)
      throws IOException {
    // Example output: "Summary: 3 OK, 2 FAILED, 1 SKIPPED — dominant failure: connection refused".
    // The dominant part appears only when something failed.
    final StringBuilder summary = new StringBuilder(
        "Summary: %d OK, %d FAILED, %d SKIPPED".formatted(okCount, failedCount, skippedCount));
    if (failedCount > 0) {
      final FailureCategory dominant = dominantFailure(failureCategories);
      summary.append(" \u2014 dominant failure: ").append(dominant.label());
    }
    writer.write(indent + summary.toString() + System.lineSeparator());
  }

  /**
   * Ties go to the category declared first, because only a strictly greater count replaces the
   * current choice: REFUSED 2 and TIMED_OUT 2 give REFUSED. Starting max at -1 makes REFUSED win
   * when all counts are zero, but writeSummary calls this only when failedCount > 0.
   */
  private static FailureCategory dominantFailure(final int[] failureCategories) {
    FailureCategory dominant = FailureCategory.OTHER;
    int max = -1;
    for (final FailureCategory category : FailureCategory.values()) {
      if (failureCategories[category.ordinal()] > max) {
        max = failureCategories[category.ordinal()];
        dominant = category;
      }
    }
    return dominant;
  }

  /**
   * Any throwable from the name lookup, or a null name, gives the label None.
   */
  private static String safeName(final Application application) {
    try {
      final String name = application.getArtifactName();
      return name != null ? name : "None";
    } catch (final Throwable t) {
      return "None";
    }
  }

  /**
   * Declares the single application argument. The callback treats its absence as a request for all
   * applications.
   */
  private static TroubleshootingOperationDefinition createDefinition() {
    final ArgumentDefinition applicationArgumentDefinition =
        ArgumentDefinition.of(APPLICATION_ARGUMENT_NAME, APPLICATION_ARGUMENT_DESCRIPTION, false);
    return TroubleshootingOperationDefinition.of(STATIC_TCP_PROBING_OPERATION_NAME,
                                                 STATIC_TCP_PROBING_OPERATION_DESCRIPTION,
                                                 applicationArgumentDefinition);
  }

  /**
   * endpoint is null exactly when skipReason is non-null. This class builds Target only through
   * the two factories below, which keep that pairing.
   */
  private record Target(ConnectionsDataExtractor.ConnectionData data,
                        PlatformConnectivityOperation.Endpoint endpoint, String skipReason) {

    /**
     * Every skip carries this same reason text, whichever check in classify failed.
     */
    private static final String SKIP_REASON =
        "no static host/port available (dynamic expression, unresolved secure property, or connector-specific model)";

    static Target skipped(final ConnectionsDataExtractor.ConnectionData data) {
      return new Target(data, null, SKIP_REASON);
    }

    static Target probed(final ConnectionsDataExtractor.ConnectionData data,
                         final PlatformConnectivityOperation.Endpoint endpoint) {
      return new Target(data, endpoint, null);
    }
  }

  private enum FailureCategory {
    REFUSED("connection refused"), TIMED_OUT("connection timed out"),
    UNRESOLVED("unresolved host"), NO_ROUTE("no route to host"), OTHER("other");

    private final String label;

    FailureCategory(final String label) {
      this.label = label;
    }

    String label() {
      return label;
    }

    /**
     * Matching is by substring on the lower-cased reason, in this order, so a reason that mentions
     * both refused and timeout counts as REFUSED. "UnknownHostException" lower-cases to match
     * unknownhost. A null reason, or no match, gives OTHER.
     */
    static FailureCategory classify(final String failureReason) {
      if (failureReason == null) {
        return OTHER;
      }
      final String reason = failureReason.toLowerCase();
      if (reason.contains("refused")) {
        return REFUSED;
      } else if (reason.contains("timed out") || reason.contains("timeout")) {
        return TIMED_OUT;
      } else if (reason.contains("unknownhost") || reason.contains("resolve")) {
        return UNRESOLVED;
      } else if (reason.contains("no route")) {
        return NO_ROUTE;
      }
      return OTHER;
    }
  }

  /**
   * Lets a method reference such as PlatformConnectivityOperation::inspectTls, or any lambda,
   * supply TLS results. The third argument receives the remaining per-application budget in
   * milliseconds.
   */
  @FunctionalInterface
  interface TlsInspector {

    PlatformConnectivityOperation.TlsInspectionResult inspect(String host, int port, int connectTimeoutMillis)
        throws Exception;
  }
}
