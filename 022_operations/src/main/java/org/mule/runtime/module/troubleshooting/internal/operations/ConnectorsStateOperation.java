package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.lang.System.lineSeparator;
import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.formatMillis;
import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.unwrapDelegates;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.connection.ConnectionPoolStats;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.extension.api.runtime.config.ConfigurationStats;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderState;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderStateRegistry;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigCreation;
import org.mule.runtime.module.extension.api.runtime.config.DynamicConfigResolutionFailure;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.BtmPoolStatsRenderer;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.DbConnectorPoolStatsRenderer;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.OAuthConfigRenderer;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.TlsContextRenderer;

/**
 * Dumps, for each deployed application, the state of its connector configurations (the {@link ConfigurationProvider}s registered
 * in the artifact registry): name, extension, whether it is dynamic, the connection provider with its OAuth and TLS details, the
 * connection statistics and, for static configurations, the components that reference it.
 */
public class ConnectorsStateOperation implements TroubleshootingOperation {

  public static final String CONNECTORS_STATE_OPERATION_NAME = "connectorsState";
  public static final String CONNECTORS_STATE_OPERATION_DESCRIPTION =
      "Collects connector configurations' state (last connection attempt, last success, pool information, errors and TLS) "
          + "for each deployed application.";
  public static final String APPLICATION_ARGUMENT_NAME = "application";
  public static final String APPLICATION_ARGUMENT_DESCRIPTION =
      "Application to collect connector configurations' state from. If absent, all applications are included.";

  /**
   * Built once and shared. Every call to getDefinition returns this same instance.
   */
  private static final TroubleshootingOperationDefinition DEFINITION = createDefinition();

  /**
   * Qualified name of the component annotation holding the {@code componentParameters} map (e.g. {@code config-ref}).
   */
  private static final QName ANNOTATION_PARAMETERS_QNAME = new QName("config", "componentParameters");

  private final DeploymentService deploymentService;

  public ConnectorsStateOperation(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return DEFINITION;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // If the argument is absent, every application is dumped. An unknown name prints a message
    // instead of throwing, so the rest of the output stays usable.
    return (arguments, writer) -> {
      String applicationName = arguments.get(APPLICATION_ARGUMENT_NAME);
      if (applicationName == null) {
        writeForAll(writer);
      } else {
        Application application = deploymentService.findApplication(applicationName);
        if (application == null) {
          writer.write("Application '" + applicationName + "' not found." + lineSeparator());
        } else {
          writeFor(application, writer);
        }
      }
    };
  }

  /**
   * An empty deployment prints one line, so the caller never receives empty output.
   */
  private void writeForAll(Writer writer) throws IOException {
    List<Application> applications = deploymentService.getApplications();
    if (applications.isEmpty()) {
      writer.write("No applications deployed." + lineSeparator());
      return;
    }
    for (Application application : applications) {
      writeFor(application, writer);
    }
  }

  /**
   * Each application is written as a titled block. Missing context or missing providers end the
   * block early with a message, and nothing in it is treated as fatal.
   */
  private static void writeFor(Application application, Writer writer) throws IOException {
    String title = "Connector configurations for application '" + application.getArtifactName() + "'";
    // The underline is as long as the title. For application "orders" the title is 42 + 6 + 1 = 49
    // characters, so the underline is 49 dashes.
    writer.write(title + lineSeparator() + StringUtils.leftPad("", title.length(), "-") + lineSeparator() + lineSeparator());

    ArtifactContext artifactContext = application.getArtifactContext();
    // A null artifact context means the application is not started. Its registry is never touched
    // in that case.
    if (artifactContext == null) {
      writer.write("Application is not started \u2014 no artifact context available." + lineSeparator()
          + lineSeparator());
      return;
    }

    Collection<ConfigurationProvider> providers = getConfigurationProviders(artifactContext);
    if (providers.isEmpty()) {
      writer.write("No connector configurations found." + lineSeparator() + lineSeparator());
      return;
    }
    // This may be null when the application has no artifact class loader. The TLS renderer
    // receives it as-is.
    ClassLoader applicationClassLoader = resolveClassLoader(application);
    Registry registry = artifactContext.getRegistry();
    // This may be null. stateFor turns a missing registry or missing state into an empty state.
    ConfigurationProviderStateRegistry stateRegistry = lookupStateRegistry(registry);
    for (ConfigurationProvider provider : providers) {
      writeProvider(provider, registry, stateRegistry, applicationClassLoader, writer, new Indenter());
    }
    writer.write(lineSeparator());
  }

  /**
   * Looks up the {@link ConfigurationProviderStateRegistry}. Returns {@code null} when there is no registry or when it holds no
   * state registry.
   */
  private static ConfigurationProviderStateRegistry lookupStateRegistry(Registry registry) {
    if (registry == null) {
      return null;
    }
    return registry.lookupByType(ConfigurationProviderStateRegistry.class).orElse(null);
  }

  /**
   * Returns the state of the {@code provider} or an empty {@link ConfigurationProviderState} when no state is available, so the
   * rendering path can always read <em>something</em>.
   */
  private static ConfigurationProviderState stateFor(ConfigurationProvider provider,
                                                     ConfigurationProviderStateRegistry stateRegistry) {
    if (stateRegistry == null) {
      return new ConfigurationProviderState();
    }
    return stateRegistry.getState(provider).orElseGet(ConfigurationProviderState::new);
  }

  private static ClassLoader resolveClassLoader(Application application) {
    ArtifactClassLoader artifactClassLoader = application.getArtifactClassLoader();
    return artifactClassLoader != null ? artifactClassLoader.getClassLoader() : null;
  }

  /**
   * This never returns null, so callers only need to check isEmpty.
   */
  private static Collection<ConfigurationProvider> getConfigurationProviders(ArtifactContext artifactContext) {
    Registry registry = artifactContext.getRegistry();
    if (registry == null) {
      return Collections.emptyList();
    }
    Collection<ConfigurationProvider> providers = registry.lookupAllByType(ConfigurationProvider.class);
    return providers != null ? providers : Collections.emptyList();
  }

  /**
   * Dynamic and static providers share the header but then diverge completely. The dynamic branch
   * returns before any static rendering runs.
   */
  private static void writeProvider(ConfigurationProvider provider, Registry registry,
                                    ConfigurationProviderStateRegistry stateRegistry,
                                    ClassLoader applicationClassLoader,
                                    Writer writer, Indenter indent)
      throws IOException {
    Indenter providerNameIndent = indent.child();
    Indenter propertiesIndent = providerNameIndent.child();
    // Main provider info - printed one level above the properties
    writer.write(providerNameIndent
        .indent(String.format("%s%n"
            + "  Extension:               %s%n"
            + "  Dynamic:                 %s%n",
                              provider.getName(),
                              safe(() -> provider.getExtensionModel().getName()),
                              provider.isDynamic())));

    ConfigurationProviderState state = stateFor(provider, stateRegistry);
    if (provider.isDynamic()) {
      // Dynamic provider: state is kept per provider (last resolution failure, last creation) and per tracked instance
      // (statistics).
      writeDynamicResolutionFailure(state, writer, propertiesIndent);
      writeDynamicLastCreation(state, writer, propertiesIndent);
      // Config-level connection provider + TLS, rendered from the first tracked instance. The per-instance statistics belong
      // to the Active Usages section.
      Collection<ConfigurationInstance> dynamicInstances = state.getConfigurationInstances();
      // Only the first tracked instance supplies the connection provider and TLS block. With no
      // instances the block is skipped entirely, not reported as "no connection provider".
      if (!dynamicInstances.isEmpty()) {
        writeConfigLevelConnectionAndTls(dynamicInstances.iterator().next(), applicationClassLoader, propertiesIndent, writer);
      }
      writeDynamicActiveInstances(state, writer, propertiesIndent);
      writer.write(lineSeparator());
      return;
    }
    Collection<ConfigurationInstance> instances = state.getConfigurationInstances();
    // A static provider with no instance yet prints only this placeholder. Connection state and
    // the config-ref scan are skipped for it.
    if (instances.isEmpty()) {
      writer.write(propertiesIndent.indent("Usages:" + lineSeparator() + "  (no usages created yet)" + lineSeparator())
          + lineSeparator());
      return;
    }
    // Only the first instance is rendered for a static provider. Any further instances in the
    // state are ignored.
    ConfigurationInstance instance = instances.iterator().next();
    // STATIC:
    //  - Config-level connection provider + TLS.
    //  - Connection State stats (timestamps, active count, pool, last error).
    //  - Usages list (components referencing the config via config-ref, found through the ConfigurationComponentLocator).
    writeConfigLevelConnectionAndTls(instance, applicationClassLoader, propertiesIndent, writer);
    writeConnectionState(instance, propertiesIndent, writer);
    List<String> consumerLocations = findConsumerLocations(provider, registry);
    // The usages are listed in the order findAllLocations returns them.
    StringBuilder usagesBlock = new StringBuilder("Usages:\n");
    if (consumerLocations.isEmpty()) {
      usagesBlock.append("  (not referenced by any component)\n");
    } else {
      for (String consumerLocation : consumerLocations) {
        usagesBlock.append("  ").append(consumerLocation).append("\n");
      }
    }
    writer.write(propertiesIndent.indent(usagesBlock.toString()) + lineSeparator());
  }

  /**
   * Emits the top-level {@code Connection State:} block for static providers with the statistics of the given
   * {@link ConfigurationInstance}. Dynamic providers are handled by {@link #writeDynamicActiveInstances}.
   */
  private static void writeConnectionState(ConfigurationInstance instance, Indenter indent, Writer writer) throws IOException {
    ConfigurationStats stats = instance.getStatistics();
    // This is checked here so the "Connection State" label and the "no statistics" note share one
    // line. writeInstanceStats repeats the check for its dynamic callers.
    if (stats == null) {
      writer.write(indent + "Connection State:        (no statistics available)" + lineSeparator());
      return;
    }
    writer.write(indent + "Connection State:" + lineSeparator());
    writeInstanceStats(instance, indent.child(), writer);
  }

  /**
   * Returns the locations of the components that reference the supplied config via {@code config-ref}.
   *
   * <p>
   * Returns the empty list when the registry, the config name or the locator are absent, when the locations cannot be
   * enumerated, or when no component references the config.
   */
  private static List<String> findConsumerLocations(ConfigurationProvider provider, Registry registry) {
    if (registry == null) {
      return Collections.emptyList();
    }
    String configName = provider.getName();
    if (configName == null) {
      return Collections.emptyList();
    }
    ConfigurationComponentLocator locator = lookupComponentLocator(registry);
    if (locator == null) {
      return Collections.emptyList();
    }
    List<ComponentLocation> allLocations;
    try {
      allLocations = locator.findAllLocations();
    } catch (RuntimeException e) {
      return Collections.emptyList();
    }
    if (allLocations == null || allLocations.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> locations = new ArrayList<>();
    for (ComponentLocation componentLocation : allLocations) {
      String locationString = componentLocation.getLocation();
      // Empty or null location strings cannot be parsed, so they are skipped before
      // Location.builderFromStringRepresentation is called.
      if (locationString == null || locationString.isEmpty()) {
        continue;
      }
      Optional<Component> component;
      try {
        component = locator.find(Location.builderFromStringRepresentation(locationString).build());
      } catch (RuntimeException e) {
        // Skip locations that cannot be resolved to a component.
        continue;
      }
      if (!component.isPresent() || !referencesConfig(component.get(), configName)) {
        continue;
      }
      locations.add(locationString);
    }
    return locations;
  }

  /**
   * Looks up the {@link ConfigurationComponentLocator} registered by name. Any runtime exception yields {@code null}: in a
   * troubleshooting context "no locator" is the safe outcome.
   */
  private static ConfigurationComponentLocator lookupComponentLocator(Registry registry) {
    try {
      // The locator is looked up by this registry name, not by type. A bean of another type under
      // that name fails the cast and is caught below as null.
      return (ConfigurationComponentLocator) registry.lookupByName("_muleConfigurationComponentLocator").orElse(null);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Checks whether the {@code component} references the config named {@code configName} through the {@code config-ref} entry
   * of its component parameters annotation.
   */
  private static boolean referencesConfig(Component component, String configName) {
    Object annotation;
    try {
      annotation = component.getAnnotation(ANNOTATION_PARAMETERS_QNAME);
    } catch (RuntimeException e) {
      return false;
    }
    // A missing or non-Map annotation counts as "does not reference".
    if (!(annotation instanceof Map)) {
      return false;
    }
    Map<String, ?> parameters = (Map<String, ?>) annotation;
    Object configRef = parameters.get("config-ref");
    // This is an exact, case-sensitive match. A config-ref that is not a String never matches.
    return configName.equals(configRef);
  }

  /**
   * Renders the statistics of a {@link ConfigurationInstance} without a label; every caller labels it its own way.
   *
   * <p>
   * Rendered fields:
   * <ul>
   * <li>{@code lastUsedMillis}
   * <li>{@code activeComponents}
   * <li>{@code lastConnectionAttemptMillis}
   * <li>{@code lastSuccessfulConnectionMillis}
   * <li>{@code connectionPoolStats} - pool snapshot, see {@link #formatPool}
   * <li>{@code lastConnectionError} + {@code lastConnectionErrorMillis} - last connection error and when it occurred
   * </ul>
   */
  private static void writeInstanceStats(ConfigurationInstance instance, Indenter indent, Writer writer) throws IOException {
    // This is called for static instances, which are pre-checked, and for dynamic instances, which
    // are not. So the null check must stay.
    ConfigurationStats stats = instance.getStatistics();
    if (stats == null) {
      writer.write(indent + "(no statistics available)" + lineSeparator());
      return;
    }
    Optional<ConnectionProvider> connectionProvider = instance.getConnectionProvider();
    // Timestamps go through formatMillis. The error's cause line is indented one level deeper by
    // formatError.
    writer.write(indent.indent(String.format("Last Used:               %s%n"
        + "Active Components:       %d%n"
        + "Last Connection Attempt: %s%n"
        + "Last Successful Conn.:   %s%n"
        + "Pool Info:               %s%n"
        + "Last Error:              %s%n",
                                             formatMillis(stats.getLastUsedMillis()),
                                             stats.getActiveComponents(),
                                             formatMillis(stats.getLastConnectionAttemptMillis()),
                                             formatMillis(stats.getLastSuccessfulConnectionMillis()),
                                             formatPool(stats.getConnectionPoolStats(), connectionProvider),
                                             formatError(stats.getLastConnectionErrorMillis(), stats.getLastConnectionError(),
                                                         indent))));
  }

  /**
   * Emits the <em>config-level</em> block of the connection: which {@code ConnectionProvider} is used (after unwrapping
   * delegates), followed by the OAuth and TLS renderers.
   */
  private static void writeConfigLevelConnectionAndTls(ConfigurationInstance instance, ClassLoader applicationClassLoader,
                                                       Indenter indent, Writer writer)
      throws IOException {
    Optional<ConnectionProvider> connectionProvider = instance.getConnectionProvider();
    if (!connectionProvider.isPresent()) {
      writer.write(indent + "(configuration does not declare a connection provider)" + lineSeparator());
      return;
    }
    ConnectionProvider<?> wrappedConnectionProvider = connectionProvider.get();
    // OAuth reads the wrapped provider and TLS reads the unwrapped one. Keep each renderer on its
    // own instance.
    ConnectionProvider<?> realConnectionProvider = unwrapDelegates(wrappedConnectionProvider);
    writer
        .write(indent + "Connection Provider:     " + realConnectionProvider.getClass().getName() + lineSeparator());
    // OAuth details, rendered from the wrapped provider.
    OAuthConfigRenderer.render(wrappedConnectionProvider, indent, writer);
    // TLS details, rendered from the unwrapped provider.
    TlsContextRenderer.render(realConnectionProvider, applicationClassLoader, indent, writer);
  }

  /**
   * Emits the last resolution failure recorded for the dynamic provider.
   */
  private static void writeDynamicResolutionFailure(ConfigurationProviderState state, Writer writer, Indenter indent)
      throws IOException {
    Optional<DynamicConfigResolutionFailure> failure = state.getLastResolutionFailure();
    if (!failure.isPresent()) {
      writer.write(indent + "Last Resolution Failure: " + RenderingUtils.NOT_AVAILABLE + lineSeparator());
      return;
    }
    DynamicConfigResolutionFailure f = failure.get();
    // When the failure has a cause, it continues on a second line under indent.child().
    writer
        .write(indent + "Last Resolution Failure: " + formatMillis(f.getTimestampMillis()) + " "
            + classMessageWithCause(f.getError(), indent.child()) + lineSeparator());
  }

  /**
   * Emits the metadata of the last successful dynamic configuration creation: when it occurred and the component location that
   * triggered it.
   */
  private static void writeDynamicLastCreation(ConfigurationProviderState state, Writer writer, Indenter indent)
      throws IOException {
    Optional<DynamicConfigCreation> creation = state.getLastCreation();
    if (!creation.isPresent()) {
      writer.write(indent + "Last Successful Creation: " + RenderingUtils.NOT_AVAILABLE + lineSeparator());
      return;
    }
    DynamicConfigCreation c = creation.get();
    String location = c.getComponentLocation();
    writer
        .write(indent.indent(String.format("Last Successful Creation: %s%n"
            + "  Triggered by:          %s%n",
                                           formatMillis(c.getTimestampMillis()),
                                           location != null ? location : "n/a")));
  }

  /**
   * Emits the list of active dynamic {@link ConfigurationInstance}s with their individual statistics.
   */
  private static void writeDynamicActiveInstances(ConfigurationProviderState state, Writer writer, Indenter indent)
      throws IOException {
    Collection<ConfigurationInstance> instances = state.getConfigurationInstances();
    if (instances.isEmpty()) {
      writer.write(indent + "(no active dynamic usages)" + lineSeparator());
      return;
    }
    writer.write(indent + "Active Usages:" + lineSeparator());
    // The index advances for every instance, including ones labelled by location. So "Usage #3" is
    // always the third instance in iteration order.
    int index = 1;
    for (ConfigurationInstance instance : instances) {
      // Label each usage with the component location that created it (when available), otherwise with its index.
      String location =
          state.getCreation(instance).map(DynamicConfigCreation::getComponentLocation).orElse(null);
      String header = location != null ? location : "Usage #" + index;
      Indenter usageIndent = indent.child();
      writer.write(usageIndent + header + ":" + lineSeparator());
      writeInstanceStats(instance, usageIndent.child(), writer);
      index++;
    }
  }

  /**
   * Formats the pool state. Prefers the {@link ConnectionPoolStats} provided by the SDK. When those are absent, falls back to
   * specific renderers applied to the unwrapped connection provider ({@link DbConnectorPoolStatsRenderer}, then
   * {@link BtmPoolStatsRenderer}). If no renderer recognises the provider, a plain "None".
   */
  private static String formatPool(Optional<ConnectionPoolStats> stats,
                                   Optional<ConnectionProvider> connectionProvider) {
    // SDK-provided pool statistics take precedence. The provider-specific renderers only run when
    // the SDK stats are absent.
    if (stats.isPresent()) {
      ConnectionPoolStats p = stats.get();
      return String.format("active=%d idle=%d maxTotal=%d maxIdle=%d created=%d borrowed=%d returned=%d destroyed=%d",
                           p.getActive(), p.getIdle(), p.getMaxTotal(), p.getMaxIdle(),
                           p.getCreatedCount(), p.getBorrowedCount(), p.getReturnedCount(), p.getDestroyedCount());
    }
    // Here the provider is unwrapped before rendering. The database renderer is tried before the
    // BTM renderer, and "None" covers an absent provider or no match.
    return connectionProvider
        .map(RenderingUtils::unwrapDelegates)
        .flatMap(connProvider -> {
          // 1. Database connector pool renderer.
          Optional<String> dbRendered = DbConnectorPoolStatsRenderer.render(connProvider);
          if (dbRendered.isPresent()) {
            return dbRendered;
          }
          // 2. BTM pool stats read from the provider's fields.
          return BtmPoolStatsRenderer.renderFromProviderFields(connProvider);
        })
        .orElse("None");
  }

  private static String formatError(long whenMillis, Optional<Throwable> error, Indenter indent) {
    return error
        .map(err -> formatMillis(whenMillis) + " " + classMessageWithCause(err, indent))
        .orElse("n/a");
  }

  /**
   * A null message is shown as "(no message)", so the output always has the form "Class: text".
   */
  private static String classAndMessage(Throwable t) {
    String message = t.getMessage();
    if (message == null) {
      message = "(no message)";
    }
    // only the first line of multi-line messages, to keep the output compact
    return t.getClass().getName() + ": " + firstLine(message);
  }

  /**
   * This splits only on the platform line separator. A message starting with a separator (i == 0)
   * is kept whole, and "a" + separator + "b" yields "a".
   */
  private static String firstLine(String s) {
    int i = s.indexOf(System.lineSeparator());
    return i > 0 ? s.substring(0, i) : s;
  }

  /**
   * Serializes a throwable as {@code Class: First line of message} plus, if present, its immediate cause rendered under the
   * supplied {@code indent}. Deeper causes are not rendered.
   */
  private static String classMessageWithCause(Throwable t, Indenter causeIndent) {
    StringBuilder sb = new StringBuilder(classAndMessage(t));
    Throwable cause = t.getCause();
    // A cause equal to the throwable itself is skipped so it is not printed twice. Deeper causes
    // are never followed.
    if (cause != null && !cause.equals(t)) {
      sb.append(lineSeparator())
          .append(causeIndent)
          .append("Caused by: ")
          .append(classAndMessage(cause));
    }
    return sb.toString();
  }

  /**
   * A null value or a RuntimeException from the supplier becomes "n/a". A broken extension model
   * then does not abort the provider block.
   */
  private static String safe(Supplier<String> supplier) {
    try {
      String value = supplier.get();
      return value != null ? value : "n/a";
    } catch (RuntimeException e) {
      return "n/a";
    }
  }

  /**
   * The application argument is optional. The callback treats its absence as "all applications".
   */
  private static TroubleshootingOperationDefinition createDefinition() {
    ArgumentDefinition applicationArgument = ArgumentDefinition.of(APPLICATION_ARGUMENT_NAME,
                                                                   APPLICATION_ARGUMENT_DESCRIPTION, false);
    return TroubleshootingOperationDefinition.of(CONNECTORS_STATE_OPERATION_NAME,
                                                 CONNECTORS_STATE_OPERATION_DESCRIPTION,
                                                 new ArgumentDefinition[] {applicationArgument});
  }

}
