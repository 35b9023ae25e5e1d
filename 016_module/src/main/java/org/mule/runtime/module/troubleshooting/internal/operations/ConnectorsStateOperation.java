/*
 * Writes a plain-text report of connector configuration state, either for one application named by
 * the optional argument or for every deployed application. The callback gets applications from the
 * injected DeploymentService. For each started application it reads the configuration providers
 * and the state registry from the artifact registry, and passes each provider to writeProvider.
 * Static providers show the connection provider, TLS, statistics and the components whose
 * config-ref names them. Dynamic providers show their resolution and creation history and the
 * statistics of each usage. Many lookups that return null or throw are shown as placeholders such
 * as "n/a" or an empty list, so the rest of the report still gets written.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import static java.lang.System.lineSeparator;

import static org.apache.commons.lang3.StringUtils.leftPad;
import static org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils.formatMillis;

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

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.connection.ConnectionPoolStats;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.connectivity.internal.connection.HasDelegate;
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
import org.mule.runtime.module.troubleshooting.internal.DefaultArgumentDefinition;
import org.mule.runtime.module.troubleshooting.internal.DefaultTroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.BtmPoolStatsRenderer;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.DbConnectorPoolStatsRenderer;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.TlsContextRenderer;

/**
 * Troubleshooting operation that reports the state of every connector configuration deployed in each application: the
 * configuration's identity, connection provider, TLS context, connection statistics and connection-pool information.
 * <p>
 * For static configurations the report includes the connection state of the created instance and the <b>Usages</b>: the
 * components referencing the configuration. Dynamic configurations instead report the last resolution failure, the last
 * successful creation, and the statistics of each active dynamic usage.
 */
public class ConnectorsStateOperation implements TroubleshootingOperation {

  public static final String CONNECTORS_STATE_OPERATION_NAME = "connectorsState";
  public static final String CONNECTORS_STATE_OPERATION_DESCRIPTION = "Collects connector configurations' state "
      + "(last connection attempt, last success, pool information, errors and TLS) for each deployed application.";
  public static final String APPLICATION_ARGUMENT_NAME = "application";
  public static final String APPLICATION_ARGUMENT_DESCRIPTION =
      "Application to collect connector configurations' state from. If absent, all applications are included.";

  /**
   * Built once when the class loads and shared by every instance, because the definition depends
   * only on the constants above.
   */
  private static final TroubleshootingOperationDefinition DEFINITION = createDefinition();
  /**
   * Namespace "config", local part "componentParameters"; referencesConfig reads this annotation
   * from each component as a map of parameter names to values.
   */
  private static final QName ANNOTATION_PARAMETERS_QNAME =
      new QName("config", "componentParameters");

  /**
   * The only instance state; it is used by the callback and writeForAll to find applications.
   */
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
    // A missing argument means all applications. An unknown name produces a one-line message
    // instead of an exception, so the caller always gets some text.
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

  private void writeForAll(Writer writer) throws IOException {
    // When nothing is deployed, an explicit message is written, so the report is never empty.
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
   * Writes one application section: an underlined title, then one block per provider. Each early
   * return still ends the section with a blank line.
   */
  private static void writeFor(Application application, Writer writer) throws IOException {
    String title = "Connector configurations for application '" + application.getArtifactName() + "'";
    // The underline has exactly as many dashes as the title has characters; for application "app"
    // the title has 46 characters, so leftPad("", 46, "-") gives 46 dashes.
    writer.write(title + lineSeparator() + leftPad("", title.length(), "-") + lineSeparator() + lineSeparator());

    ArtifactContext artifactContext = application.getArtifactContext();
    // No artifact context means the application isn't started, so there is no registry to read;
    // the section ends here.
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

    // May be null when the application has no artifact class loader; it is only passed through to
    // TlsContextRenderer.
    ClassLoader applicationClassLoader = resolveClassLoader(application);
    Registry registry = artifactContext.getRegistry();
    // Looked up once per application and shared by all its providers; may be null, which stateFor
    // handles.
    ConfigurationProviderStateRegistry stateRegistry = lookupStateRegistry(registry);

    for (ConfigurationProvider provider : providers) {
      // Each provider gets a fresh root Indenter, so every provider block starts at the same
      // nesting level.
      writeProvider(provider, registry, stateRegistry, applicationClassLoader, writer, new Indenter());
    }
    writer.write(lineSeparator());
  }

  private static ConfigurationProviderStateRegistry lookupStateRegistry(Registry registry) {
    // Without a registry there is no state registry; stateFor then falls back to empty state
    // objects.
    if (registry == null) {
      return null;
    }
    return registry.lookupByType(ConfigurationProviderStateRegistry.class).orElse(null);
  }

  private static ConfigurationProviderState stateFor(ConfigurationProvider provider,
                                                     ConfigurationProviderStateRegistry stateRegistry) {
    // Returns a new ConfigurationProviderState when there is no registry or no entry for this
    // provider, so callers never get null.
    if (stateRegistry == null) {
      return new ConfigurationProviderState();
    }
    return stateRegistry.getState(provider).orElseGet(ConfigurationProviderState::new);
  }

  private static ClassLoader resolveClassLoader(Application application) {
    ArtifactClassLoader artifactClassLoader = application.getArtifactClassLoader();
    return artifactClassLoader != null ? artifactClassLoader.getClassLoader() : null;
  }

  private static Collection<ConfigurationProvider> getConfigurationProviders(ArtifactContext artifactContext) {
    Registry registry = artifactContext.getRegistry();
    if (registry == null) {
      return Collections.emptyList();
    }
    Collection<ConfigurationProvider> providers = registry.lookupAllByType(ConfigurationProvider.class);
    // A null lookup result is turned into an empty list, so writeFor's isEmpty check can't fail.
    return providers != null ? providers : Collections.emptyList();
  }

  private static void writeProvider(ConfigurationProvider provider, Registry registry,
                                    ConfigurationProviderStateRegistry stateRegistry, ClassLoader applicationClassLoader,
                                    Writer writer, Indenter indent)
      throws IOException {
    // The provider name sits one level below the root, and all of its properties sit one level
    // deeper still.
    Indenter providerNameIndent = indent.child();
    Indenter propertiesIndent = providerNameIndent.child();
    // The text block indents Extension and Dynamic two spaces below the name. safe() turns a null
    // or failing extension-model lookup into "n/a".
    writer.write(providerNameIndent.indent("""
        %s
          Extension:               %s
          Dynamic:                 %s
        """.formatted(provider.getName(), safe(() -> provider.getExtensionModel().getName()),
                      provider.isDynamic())));
    ConfigurationProviderState state = stateFor(provider, stateRegistry);

    // Dynamic providers show connection provider and TLS only from the first instance in the
    // collection, then list every instance separately. They return before the static-only Usages
    // section.
    if (provider.isDynamic()) {
      writeDynamicResolutionFailure(state, writer, propertiesIndent);
      writeDynamicLastCreation(state, writer, propertiesIndent);
      final Collection<ConfigurationInstance> dynamicInstances = state.getConfigurationInstances();
      if (!dynamicInstances.isEmpty()) {
        writeConfigLevelConnectionAndTls(dynamicInstances.iterator().next(), applicationClassLoader, propertiesIndent, writer);
      }
      writeDynamicActiveInstances(state, writer, propertiesIndent);
      writer.write(lineSeparator());
      return;
    }

    final Collection<ConfigurationInstance> instances = state.getConfigurationInstances();
    // With no instance yet there are no statistics to show; the text block keeps two spaces before
    // the placeholder so it nests under "Usages:".
    if (instances.isEmpty()) {
      writer.write(propertiesIndent.indent("""
          Usages:
            (no usages created yet)
          """) + lineSeparator());
      return;
    }

    // A static configuration is reported from the first instance in the collection alone.
    final ConfigurationInstance instance = instances.iterator().next();
    writeConfigLevelConnectionAndTls(instance, applicationClassLoader, propertiesIndent, writer);
    writeConnectionState(instance, propertiesIndent, writer);
    // Found by scanning every component location for a matching config-ref; see
    // findConsumerLocations.
    final List<String> consumerLocations = findConsumerLocations(provider, registry);
    StringBuilder usagesBlock = new StringBuilder("""
        Usages:
        """);
    if (consumerLocations.isEmpty()) {
      // The closing delimiter is two spaces left of the content, so this line keeps two leading
      // spaces, the same prefix given to each location below.
      usagesBlock.append("""
            (not referenced by any component)
          """);
    } else {
      for (String consumerLocation : consumerLocations) {
        // The lines use "\n" inside the block; Indenter.indent applies the nesting, and the
        // platform line separator is added only after the whole block.
        usagesBlock.append("  ").append(consumerLocation).append("\n");
      }
    }
    writer.write(propertiesIndent.indent(usagesBlock.toString()) + lineSeparator());
  }

  private static void writeConnectionState(ConfigurationInstance instance, Indenter indent, Writer writer)
      throws IOException {
    // Statistics are read here only to choose the heading; writeInstanceStats reads them again and
    // keeps its own null check.
    ConfigurationStats stats = instance.getStatistics();
    if (stats == null) {
      writer.write(indent + "Connection State:        (no statistics available)" + lineSeparator());
    } else {
      writer.write(indent + "Connection State:" + lineSeparator());
      writeInstanceStats(instance, indent.child(), writer);
    }
  }

  /**
   * Returns, in the order the locator gives them, the locations of components whose config-ref
   * equals this provider's name. Any missing registry, name or locator, or a failing location
   * lookup, gives an empty list. Each location is resolved with a separate locator.find call, and
   * this happens again for every static provider.
   */
  private static List<String> findConsumerLocations(ConfigurationProvider provider, Registry registry) {
    if (registry == null) {
      return Collections.emptyList();
    }
    final String configName = provider.getName();
    if (configName == null) {
      return Collections.emptyList();
    }
    final ConfigurationComponentLocator locator = lookupComponentLocator(registry);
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
    final List<String> locations = new ArrayList<>();
    for (ComponentLocation componentLocation : allLocations) {
      final String locationString = componentLocation.getLocation();
      // Locations with no string form can't be turned back into a Location, so they are skipped.
      if (locationString == null || locationString.isEmpty()) {
        continue;
      }
      Optional<Component> component;
      try {
        // A string that fails to parse or resolve only skips that location; the rest are still
        // checked.
        component = locator.find(Location.builderFromStringRepresentation(locationString).build());
      } catch (RuntimeException e) {
        continue;
      }
      if (component.isPresent() && referencesConfig(component.get(), configName)) {
        locations.add(locationString);
      }
    }
    return locations;
  }

  private static ConfigurationComponentLocator lookupComponentLocator(Registry registry) {
    try {
      // Found by registry name and cast. A wrong type raises ClassCastException, a
      // RuntimeException, so it is caught below and reported as no locator.
      return (ConfigurationComponentLocator) registry.lookupByName("_muleConfigurationComponentLocator").orElse(null);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static boolean referencesConfig(Component component, String configName) {
    Object annotation;
    try {
      annotation = component.getAnnotation(ANNOTATION_PARAMETERS_QNAME);
    } catch (RuntimeException e) {
      return false;
    }
    // Components without the annotation, or with a non-map value, can't reference a configuration.
    if (!(annotation instanceof Map)) {
      return false;
    }
    Object configRef = ((Map<String, ?>) annotation).get("config-ref");
    // Calling equals on configName makes a missing config-ref count as no match. Matching is
    // exact: "httpConfig" matches only a provider named exactly "httpConfig".
    return configName.equals(configRef);
  }

  private static void writeInstanceStats(ConfigurationInstance instance, Indenter indent, Writer writer)
      throws IOException {
    ConfigurationStats stats = instance.getStatistics();
    if (stats == null) {
      writer.write(indent + "(no statistics available)" + lineSeparator());
      return;
    }
    final Optional<? extends ConnectionProvider<?>> connectionProvider = instance.getConnectionProvider();
    // Six labelled rows. The Last Error value can add a "Caused by" line, and
    // classMessageWithCause gives that line this same indent.
    writer.write(indent.indent("""
        Last Used:               %s
        Active Components:       %d
        Last Connection Attempt: %s
        Last Successful Conn.:   %s
        Pool Info:               %s
        Last Error:              %s
        """.formatted(formatMillis(stats.getLastUsedMillis()), stats.getActiveComponents(),
                      formatMillis(stats.getLastConnectionAttemptMillis()),
                      formatMillis(stats.getLastSuccessfulConnectionMillis()),
                      formatPool(stats.getConnectionPoolStats(), connectionProvider),
                      formatError(stats.getLastConnectionErrorMillis(), stats.getLastConnectionError(), indent))));

  }

  /**
   * Writes the class of the connection provider and, through TlsContextRenderer, its TLS details;
   * dynamic and static providers both use it at config level.
   */
  private static void writeConfigLevelConnectionAndTls(ConfigurationInstance instance, ClassLoader applicationClassLoader,
                                                       Indenter indent, Writer writer)
      throws IOException {
    final Optional<? extends ConnectionProvider<?>> connectionProvider = instance.getConnectionProvider();
    if (!connectionProvider.isPresent()) {
      writer.write(indent + "(configuration does not declare a connection provider)" + lineSeparator());
      return;
    }
    /*
     * Unwrap wrapping providers to reach the concrete delegate, so that the reported class is the actual implementation
     * rather than a wrapper.
     */
    final ConnectionProvider<?> realConnectionProvider = unwrapDelegates(connectionProvider.get());
    // The reported class is that of the innermost delegate, not the wrapper returned by the
    // instance.
    writer.write(indent + "Connection Provider:     " + realConnectionProvider.getClass().getName() + lineSeparator());

    TlsContextRenderer.render(realConnectionProvider, applicationClassLoader, indent, writer);
  }

  private static void writeDynamicResolutionFailure(ConfigurationProviderState state, Writer writer, Indenter indent)
      throws IOException {
    Optional<DynamicConfigResolutionFailure> failure = state.getLastResolutionFailure();
    if (!failure.isPresent()) {
      writer.write(indent + "Last Resolution Failure: n/a" + lineSeparator());
      return;
    }
    final DynamicConfigResolutionFailure f = failure.get();
    // indent.child() puts any "Caused by" line one level below this property line.
    writer.write(indent + "Last Resolution Failure: "
        + formatMillis(f.getTimestampMillis()) + " " + classMessageWithCause(f.getError(), indent.child()) + lineSeparator());
  }

  private static void writeDynamicLastCreation(ConfigurationProviderState state, Writer writer, Indenter indent)
      throws IOException {
    Optional<DynamicConfigCreation> creation = state.getLastCreation();
    if (!creation.isPresent()) {
      writer.write(indent + "Last Successful Creation: n/a" + lineSeparator());
      return;
    }
    final DynamicConfigCreation c = creation.get();
    final String location = c.getComponentLocation();
    writer.write(indent.indent("""
        Last Successful Creation: %s
          Triggered by:          %s
        """.formatted(formatMillis(c.getTimestampMillis()), location != null ? location : "n/a")));
  }

  private static void writeDynamicActiveInstances(ConfigurationProviderState state, Writer writer, Indenter indent)
      throws IOException {
    final Collection<ConfigurationInstance> instances = state.getConfigurationInstances();
    if (instances.isEmpty()) {
      writer.write(indent + "(no active dynamic usages)" + lineSeparator());
      return;
    }
    writer.write(indent + "Active Usages:" + lineSeparator());
    // The index counts every instance, labelled or not; if the third instance has no location it
    // is shown as "Usage #3" even when the first two have locations.
    int index = 1;
    for (ConfigurationInstance instance : instances) {
      final String location = state.getCreation(instance)
          .map(DynamicConfigCreation::getComponentLocation)
          .orElse(null);
      final String header = location != null ? location : "Usage #" + index;
      final Indenter usageIndent = indent.child();
      writer.write(usageIndent + header + ":" + lineSeparator());
      // Each usage's statistics go two levels below "Active Usages:", one level below its header.
      writeInstanceStats(instance, usageIndent.child(), writer);
      index++;
    }
  }

  private static String formatPool(Optional<ConnectionPoolStats> stats,
                                   Optional<? extends ConnectionProvider<?>> connectionProvider) {
    // Generic pool statistics take priority and are written on one line of eight counters.
    if (stats.isPresent()) {
      ConnectionPoolStats p = stats.get();
      return String.format("active=%d idle=%d maxTotal=%d maxIdle=%d created=%d borrowed=%d returned=%d destroyed=%d",
                           p.getActive(), p.getIdle(), p.getMaxTotal(), p.getMaxIdle(), p.getCreatedCount(),
                           p.getBorrowedCount(), p.getReturnedCount(), p.getDestroyedCount());
    }
    /*
     * No pool statistics available, so fall back to the connector specific renderers, applied to the unwrapped connection
     * provider.
     */
    return connectionProvider
        .map(ConnectorsStateOperation::unwrapDelegates)
        .flatMap(connProvider -> DbConnectorPoolStatsRenderer.render(connProvider)
            .or(() -> BtmPoolStatsRenderer.renderFromProviderFields(connProvider)))
        .orElse("None");
  }

  /**
   * Renders the time of the latest error followed by its class, message and cause, or "n/a" when there is no error.
   */
  private static String formatError(long whenMillis, Optional<Throwable> error, final Indenter indent) {
    // The timestamp is shown only together with an error; without one the whole value is "n/a".
    return error
        .map(err -> formatMillis(whenMillis) + " " + classMessageWithCause(err, indent))
        .orElse("n/a");
  }

  /** {@code ExceptionClassName: first line of message} (no cause chain). */
  private static String classAndMessage(Throwable t) {
    String message = t.getMessage();
    if (message == null) {
      // A null message is replaced, so firstLine always gets a non-null string.
      message = "(no message)";
    }
    return t.getClass().getName() + ": " + firstLine(message);
  }

  /** First line of {@code s}. */
  private static String firstLine(String s) {
    // Only the platform line separator is searched for. A separator at index 0 leaves the string
    // as it is, because the check requires an index above zero.
    int indexOfLineSeparator = s.indexOf(lineSeparator());
    return indexOfLineSeparator > 0 ? s.substring(0, indexOfLineSeparator) : s;
  }

  /**
   * {@code ExceptionClassName: message}, followed, if there is a direct cause, by an indented line prefixed by
   * {@code "Caused by: "} describing it.
   */
  private static String classMessageWithCause(Throwable t, final Indenter indent) {
    StringBuilder sb = new StringBuilder(classAndMessage(t));
    Throwable cause = t.getCause();
    // Only the direct cause is shown, one level deep; a throwable that is its own cause adds no
    // line.
    if (cause != null && !cause.equals(t)) {
      sb.append(lineSeparator()).append(indent).append("Caused by: ").append(classAndMessage(cause));
    }
    return sb.toString();
  }

  /**
   * Unwrap chained {@link ConnectionProvider} delegates to reach the underlying, concrete provider.
   */
  private static ConnectionProvider<?> unwrapDelegates(ConnectionProvider<?> connectionProvider) {
    ConnectionProvider<?> current = connectionProvider;
    // Follows HasDelegate links until the delegate isn't a ConnectionProvider or is the same
    // object, so a provider that returns itself stops the loop.
    while (current instanceof HasDelegate) {
      Object delegate = ((HasDelegate) current).getDelegate();
      if (delegate instanceof ConnectionProvider && delegate != current) {
        current = (ConnectionProvider<?>) delegate;
      } else {
        break;
      }
    }
    return current;
  }

  /**
   * Invokes {@code supplier} and renders a null or exception as "n/a".
   */
  private static String safe(Supplier<String> supplier) {
    try {
      String value = supplier.get();
      // A null result is shown the same way as a failure, so the report never prints "null".
      return value != null ? value : "n/a";
    } catch (RuntimeException e) {
      return "n/a";
    }
  }

  private static TroubleshootingOperationDefinition createDefinition() {
    // The third argument is false, and the callback handles a missing value by reporting all
    // applications.
    ArgumentDefinition applicationArgument = new DefaultArgumentDefinition(APPLICATION_ARGUMENT_NAME,
                                                                           APPLICATION_ARGUMENT_DESCRIPTION, false);
    return new DefaultTroubleshootingOperationDefinition(CONNECTORS_STATE_OPERATION_NAME,
                                                         CONNECTORS_STATE_OPERATION_DESCRIPTION,
                                                         applicationArgument);
  }
}
