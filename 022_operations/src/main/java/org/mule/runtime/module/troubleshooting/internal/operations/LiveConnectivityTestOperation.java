package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionPoolStats;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.connectivity.internal.connection.HasDelegate;
import org.mule.runtime.core.api.connector.ConnectionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.extension.api.runtime.config.ConfigurationStats;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;

/**
 * For each deployed application's connector configuration, performs a live connectivity test by delegating to
 * {@link ConnectionManager#testConnectivity(ConfigurationInstance)}. This exercises the real provider code, with its genuine
 * authentication / protocol / TLS behaviour, and may open and close a genuine connection through the provider.
 *
 * <p>
 * Because that can disrupt an in-use cached or pooled connection, the operation is
 * {@link #isRunOnDemandOnly() run-on-demand only}, and by default it skips any configuration whose provider is currently
 * <em>bound</em> and cached, or whose connection pool is near capacity. Dynamic configurations are skipped too, since
 * resolving them requires a live event. The {@link #FORCE_ARGUMENT_NAME "force"} argument opts into running the bound-connection
 * tests anyway, at the cost of risking the in-use connection.
 */
public class LiveConnectivityTestOperation implements TroubleshootingOperation {

  public static final String LIVE_CONNECTIVITY_TEST_OPERATION_NAME = "liveConnectivityTest";
  public static final String LIVE_CONNECTIVITY_TEST_OPERATION_DESCRIPTION =
      "For each deployed application's connector configurations, performs a live connectivity test through the real connector "
          + "code path (authentication, protocol and TLS). This can disrupt an in-use cached or pooled connection and has no "
          + "built-in timeout of its own, so it runs on demand only and must be invoked explicitly.";

  public static final String APPLICATION_ARGUMENT_NAME = "application";
  public static final String APPLICATION_ARGUMENT_DESCRIPTION =
      "Application to live-test connector configurations for. If absent, all applications are included.";
  public static final String FORCE_ARGUMENT_NAME = "force";
  public static final String FORCE_ARGUMENT_DESCRIPTION =
      "If 'true', forces the live test to run even for a configuration that would otherwise be skipped for being a bound cached "
          + "connection or a pool near capacity. This can disrupt the application's in-use connection or exhaust its connection "
          + "pool; use only when accepting that risk. Defaults to 'false'.";

  /**
   * Maximum time a single provider's live connectivity test may take before it is reported as a failure. The test runs on an
   * IO {@link Scheduler}, so a connector that blocks indefinitely would otherwise hang this operation; this bound turns that
   * into a finding.
   */
  static final long TEST_TIMEOUT_MILLIS = 10000;

  private static final Pattern USER_INFO_PATTERN = Pattern.compile("//[^/@\\s]+@");
  /**
   * Matches case-insensitively, keeps the key and separator groups, and replaces the value up to
   * the next whitespace. "Password = abc123" becomes "Password = <redacted>".
   */
  private static final Pattern SECRET_FIELD_PATTERN =
      Pattern.compile("(?i)(password|secret|token|api[_-]?key|access[_-]?key|client[_-]?secret)(\\s*[=:]\\s*)\\S+");
  /**
   * Matches case-insensitively, but the replacement is always written as "Bearer <redacted>".
   */
  private static final Pattern BEARER_TOKEN_PATTERN = Pattern.compile("(?i)Bearer\\s+\\S+");

  private static final TroubleshootingOperationDefinition DEFINITION = createDefinition();

  private final DeploymentService deploymentService;
  private final Supplier<Optional<SchedulerService>> schedulerServiceSupplier;

  public LiveConnectivityTestOperation(DeploymentService deploymentService, ServiceRepository serviceRepository) {
    this.deploymentService = deploymentService;
    // Evaluated on every invocation, so a SchedulerService registered after construction is still
    // found. The first matching service wins.
    this.schedulerServiceSupplier =
        () -> serviceRepository.getServices().stream().filter(SchedulerService.class::isInstance)
            .map(SchedulerService.class::cast).findFirst();
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return DEFINITION;
  }

  @Override
  public boolean isRunOnDemandOnly() {
    return true;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    return (arguments, writer) -> {
      // An absent value, or anything other than "true" in any case, parses as false.
      boolean force = Boolean.parseBoolean(arguments.get(FORCE_ARGUMENT_NAME));
      String applicationName = arguments.get(APPLICATION_ARGUMENT_NAME);
      Optional<SchedulerService> schedulerService = schedulerServiceSupplier.get();
      // Without the application argument, every deployed application is tested.
      if (applicationName == null) {
        writeForAll(force, writer, schedulerService);
      } else {
        Application application = deploymentService.findApplication(applicationName);
        if (application == null) {
          writer.write("Application '%s' not found.".formatted(applicationName) + System.lineSeparator());
        } else {
          writeFor(application, force, writer, schedulerService);
        }
      }
    };
  }

  private void writeForAll(boolean force, Writer writer, Optional<SchedulerService> schedulerService) throws IOException {
    List<Application> applications = deploymentService.getApplications();
    if (applications.isEmpty()) {
      writer.write("No applications deployed." + System.lineSeparator());
      return;
    }
    for (Application application : applications) {
      writeFor(application, force, writer, schedulerService);
    }
  }

  private static void writeFor(Application application, boolean force, Writer writer,
                               Optional<SchedulerService> schedulerService)
      throws IOException {
    writeFor(application, force, writer, TEST_TIMEOUT_MILLIS, schedulerService);
  }

  /**
   * Package-visible so the timeout can be chosen. The private overload always passes
   * TEST_TIMEOUT_MILLIS.
   */
  static void writeFor(Application application, boolean force, Writer writer, long testTimeoutMillis,
                       Optional<SchedulerService> schedulerService)
      throws IOException {
    String title = "Live connectivity test for application '%s'".formatted(application.getArtifactName());
    // The dashes underline the title at exactly its length.
    writer.write(title + System.lineSeparator() + StringUtils.leftPad("", title.length(), "-")
        + System.lineSeparator() + System.lineSeparator());

    ArtifactContext artifactContext = application.getArtifactContext();
    // A null artifact context is reported as the application not being started.
    if (artifactContext == null) {
      writer.write("Application is not started \u2014 no artifact context available." + System.lineSeparator()
          + System.lineSeparator());
      return;
    }

    Registry registry = artifactContext.getRegistry();
    Collection<ConfigurationProvider> providers = getConfigurationProviders(registry);
    // These checks come before the scheduler is created, so nothing needs stopping on the early
    // returns.
    if (providers.isEmpty()) {
      writer.write("No connector configurations found." + System.lineSeparator() + System.lineSeparator());
      return;
    }

    ConnectionManager connectionManager;
    try {
      // A failed lookup becomes a skip, and its reason is redacted like every other message
      // written to the report.
      connectionManager = lookupConnectionManager(registry);
    } catch (RuntimeException e) {
      writer.write("No ConnectionManager available for this application (registry lookup failed: %s); skipping."
          .formatted(redact(RenderingUtils.reason(e))) + System.lineSeparator() + System.lineSeparator());
      return;
    }
    if (connectionManager == null) {
      writer.write("No ConnectionManager available for this application; skipping." + System.lineSeparator()
          + System.lineSeparator());
      return;
    }

    if (schedulerService.isEmpty()) {
      writer.write("No SchedulerService available; skipping live connectivity tests for this application."
          + System.lineSeparator() + System.lineSeparator());
      return;
    }
    // One IO scheduler is created per application and named after it.
    Scheduler scheduler =
        schedulerService.get().ioScheduler(SchedulerConfig.config()
            .withName("liveConnectivityTest - " + application.getArtifactName()));
    try {
      Indenter providerIndent = new Indenter().child();
      for (ConfigurationProvider provider : providers) {
        writeProviderResult(provider, connectionManager, force, testTimeoutMillis, providerIndent, writer, scheduler);
      }
      writer.write(System.lineSeparator());
    } finally {
      // The stop sits in finally so the scheduler is shut down even when a write throws
      // IOException.
      scheduler.stop();
    }
  }

  private static Collection<ConfigurationProvider> getConfigurationProviders(Registry registry) {
    if (registry == null) {
      return Collections.emptyList();
    }
    Collection<ConfigurationProvider> providers = registry.lookupAllByType(ConfigurationProvider.class);
    return providers != null ? providers : Collections.emptyList();
  }

  private static ConnectionManager lookupConnectionManager(Registry registry) {
    if (registry == null) {
      return null;
    }
    // Looked up by a fixed registry name. An object of another type under that name throws
    // ClassCastException, which the caller catches as a RuntimeException.
    return (ConnectionManager) registry.lookupByName("_muleConnectionManager").orElse(null);
  }

  // A failure scoped to one configuration must not abort the whole best-effort listing, so every exception — checked or not —
  // is caught here and rendered as a per-provider finding.
  private static void writeProviderResult(ConfigurationProvider provider, ConnectionManager connectionManager,
                                          boolean force, long testTimeoutMillis, Indenter indent, Writer writer,
                                          Scheduler scheduler)
      throws IOException {
    try {
      writeProviderResultUnsafe(provider, connectionManager, force, testTimeoutMillis, indent, writer, scheduler);
    } catch (Throwable t) {
      // safeName is used because provider.getName() may itself be the call that threw.
      writer.write(indent + "%s : FAILED (unexpected error: %s)".formatted(safeName(provider), redact(RenderingUtils.reason(t)))
          + System.lineSeparator());
    }
  }

  private static void writeProviderResultUnsafe(ConfigurationProvider provider, ConnectionManager connectionManager,
                                                boolean force, long testTimeoutMillis, Indenter indent, Writer writer,
                                                Scheduler scheduler)
      throws IOException {
    String name = provider.getName();

    // Dynamic configurations are rejected before provider.get, because resolving them needs a live
    // event.
    if (provider.isDynamic()) {
      writer.write(indent
          + "%s : SKIPPED (dynamic configuration; requires a live event to resolve)".formatted(name)
          + System.lineSeparator());
      return;
    }

    ConfigurationInstance instance;
    try {
      // Static configurations are resolved with the null event. Any failure here is reported as
      // SKIPPED, not FAILED.
      instance = provider.get(CoreEvent.nullEvent());
    } catch (Throwable t) {
      writer.write(indent + "%s : SKIPPED (could not resolve configuration: %s)".formatted(name, redact(RenderingUtils.reason(t)))
          + System.lineSeparator());
      return;
    }

    Optional<? extends ConnectionProvider<?>> connectionProviderOpt = instance.getConnectionProvider();
    if (!connectionProviderOpt.isPresent()) {
      writer.write(indent + "%s : SKIPPED (no connection provider declared)".formatted(name) + System.lineSeparator());
      return;
    }

    boolean bound = connectionManager.hasBinding(instance.getValue());
    // The provider must be unwrapped before the instanceof check, otherwise a delegating wrapper
    // would hide a CachedConnectionProvider.
    ConnectionProvider<?> realConnectionProvider = unwrapDelegates(connectionProviderOpt.get());
    boolean boundAndCached = bound && realConnectionProvider instanceof CachedConnectionProvider;
    // Pool saturation only matters for a bound configuration. An unbound one is tested whatever
    // its pool state.
    boolean boundAndPoolNearCapacity = bound && isPoolNearCapacity(instance);

    // The cached check runs before the pool check, so a configuration that is both cached and near
    // capacity reports the cached reason. With force set, both checks fall through.
    if (boundAndCached && !force) {
      writer.write(indent
          + ("%s : SKIPPED (cached connection is bound and in use; live-testing would disrupt the in-use connection; pass "
              + FORCE_ARGUMENT_NAME + "=true to override)").formatted(name)
          + System.lineSeparator());
      return;
    }

    if (boundAndPoolNearCapacity && !force) {
      writer.write(indent
          + ("%s : SKIPPED (connection pool is near capacity; live-testing would risk starving it; pass "
              + FORCE_ARGUMENT_NAME + "=true to override)").formatted(name)
          + System.lineSeparator());
      return;
    }

    // Marks only those tests that force actually let past a skip. Force on an unbound
    // configuration adds no suffix.
    boolean forced = force && (boundAndCached || boundAndPoolNearCapacity);
    writeLiveTestResult(name, instance, connectionManager, testTimeoutMillis, forced, indent, writer, scheduler);
  }

  /**
   * Whether the configuration's connection pool is saturated enough that live-testing would plausibly take the last free slot:
   * the pool has a maximum size and its active connections are at or within one of it. Driven entirely by the pool's own stats
   * exposed via {@link ConfigurationStats}. A configuration with no pool stats reports no pool, so this is false.
   *
   * @param instance the configuration instance under test.
   * @return {@code true} if the pool has at most one free slot left.
   */
  private static boolean isPoolNearCapacity(ConfigurationInstance instance) {
    ConfigurationStats stats = instance.getStatistics();
    if (stats == null) {
      return false;
    }
    Optional<ConnectionPoolStats> poolStats = stats.getConnectionPoolStats();
    if (!poolStats.isPresent()) {
      return false;
    }
    ConnectionPoolStats p = poolStats.get();
    // With maxTotal 8, an active count of 7 or 8 is near capacity and 6 is not. A maxTotal of 0 or
    // less always gives false.
    return p.getMaxTotal() > 0 && p.getActive() >= p.getMaxTotal() - 1;
  }

  private static void writeLiveTestResult(String name, ConfigurationInstance instance,
                                          ConnectionManager connectionManager, long testTimeoutMillis, boolean forced, Indenter indent,
                                          Writer writer, Scheduler scheduler)
      throws IOException {
    String forcedSuffix = forced ? " [forced past a bound-connection safety skip]" : "";

    // Running the test on the scheduler lets this thread give up after the timeout instead of
    // blocking inside the connector.
    Future<ConnectionValidationResult> future = scheduler.submit(() -> connectionManager.testConnectivity(instance));
    ConnectionValidationResult result;
    try {
      // A TimeoutException, an InterruptedException and an ExecutionException thrown by the test
      // all take this path.
      result = future.get(testTimeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Throwable t) {
      // A connector that never returns would leave a bare future.get() blocked forever; bounding it prevents hanging the
      // operation, and cancelling releases the worker.
      if (t instanceof InterruptedException) {
        // Restores the interrupt flag so code further up the call stack still sees the
        // interruption.
        Thread.currentThread().interrupt();
      }
      // cancel(true) interrupts the worker thread. It has no effect if the task has already
      // finished.
      future.cancel(true);
      // Only a timeout is reported as one; an exception of the test or an interruption is reported as what it is.
      String detail = t instanceof TimeoutException
          ? "did not complete within %dms: %s".formatted(testTimeoutMillis, redact(RenderingUtils.reason(t)))
          : classAndMessage(unwrap(t));
      writer.write(indent + "%s : FAILED (%s)%s".formatted(name, detail, forcedSuffix) + System.lineSeparator());
      return;
    }
    if (result.isValid()) {
      writer.write(indent + "%s : OK%s".formatted(name, forcedSuffix) + System.lineSeparator());
    } else {
      writer.write(indent + "%s : FAILED (%s)%s".formatted(name, failureDetail(result), forcedSuffix) + System.lineSeparator());
    }
  }

  /**
   * Renders a one-line failure detail from a live connectivity test result: the message, the typed mule error if present, and
   * the underlying exception (with its direct cause) so the operator can identify the failure cause (e.g. an auth/TLS error)
   * without re-running the test. Every text component is passed through {@link #redact} — including the framework's own result
   * message, which can embed credential material.
   */
  private static String failureDetail(ConnectionValidationResult result) {
    // redact turns a null result message into "n/a".
    StringBuilder detail = new StringBuilder(redact(result.getMessage()));
    result.getErrorType()
        .ifPresent(errorType -> detail.append(" [%s:%s]".formatted(errorType.getNamespace(), errorType.getIdentifier())));
    Throwable exception = result.getException();
    if (exception != null) {
      detail.append(" - %s".formatted(classAndMessage(exception)));
      Throwable cause = exception.getCause();
      // Only one level of cause is shown. The identity check keeps a self-referencing cause from
      // being printed twice.
      if (cause != null && cause != exception) {
        detail.append(" - Caused by: %s".formatted(classAndMessage(cause)));
      }
    }
    return detail.toString();
  }

  private static String classAndMessage(Throwable t) {
    String message = t.getMessage();
    return "%s: %s".formatted(t.getClass().getName(), redact(message != null ? message : "(no message)"));
  }

  /** Unwraps a {@link ExecutionException} so the failure detail reflects the underlying cause, not the wrapper. */
  private static Throwable unwrap(Throwable t) {
    // If the ExecutionException has no cause, the wrapper itself is reported.
    return t instanceof ExecutionException && t.getCause() != null ? t.getCause() : t;
  }

  /**
   * Redacts credential-shaped content from text flowing into the report: userinfo embedded in URLs, common
   * password/secret/token/key field assignments, and {@code Bearer} authorization tokens.
   */
  private static String redact(String message) {
    // Null input returns "n/a", so callers can pass optional messages directly.
    if (message == null) {
      return "n/a";
    }
    String redacted = USER_INFO_PATTERN.matcher(message).replaceAll("//<redacted>@");
    redacted = SECRET_FIELD_PATTERN.matcher(redacted).replaceAll("$1$2<redacted>");
    redacted = BEARER_TOKEN_PATTERN.matcher(redacted).replaceAll("Bearer <redacted>");
    return redacted;
  }

  /** Reads a provider name defensively so a misbehaving provider cannot break rendering the per-provider finding. */
  private static String safeName(ConfigurationProvider provider) {
    try {
      String name = provider.getName();
      return name != null ? name : "n/a";
    } catch (RuntimeException e) {
      return "n/a";
    }
  }

  /**
   * Unwraps delegating connection providers down to the connector's real provider, so its type (e.g.
   * {@link CachedConnectionProvider}) reflects the actual connection caching rather than the wrapper. An identity guard
   * prevents a malformed provider that reports itself as its own delegate from looping forever.
   */
  private static ConnectionProvider<?> unwrapDelegates(ConnectionProvider<?> connectionProvider) {
    ConnectionProvider<?> current = connectionProvider;
    // The loop stops at a delegate that is null or not a ConnectionProvider, or at a provider that
    // returns itself. The last ConnectionProvider reached is returned.
    while (current instanceof HasDelegate connectionProviderWithDelegate) {
      Object delegate = connectionProviderWithDelegate.getDelegate();
      if (!(delegate instanceof ConnectionProvider)) {
        break;
      }
      ConnectionProvider<?> next = (ConnectionProvider<?>) delegate;
      if (next == current) {
        break;
      }
      current = next;
    }
    return current;
  }

  private static TroubleshootingOperationDefinition createDefinition() {
    // Both arguments are optional. A missing force value means false and a missing application
    // means all applications.
    ArgumentDefinition applicationArgument = ArgumentDefinition.of(APPLICATION_ARGUMENT_NAME, APPLICATION_ARGUMENT_DESCRIPTION,
                                                                   false);
    ArgumentDefinition forceArgument = ArgumentDefinition.of(FORCE_ARGUMENT_NAME, FORCE_ARGUMENT_DESCRIPTION, false);
    return TroubleshootingOperationDefinition.of(LIVE_CONNECTIVITY_TEST_OPERATION_NAME,
                                                 LIVE_CONNECTIVITY_TEST_OPERATION_DESCRIPTION,
                                                 new ArgumentDefinition[] {applicationArgument, forceArgument});
  }

}
