/*
 * Produces a text report of the certificates held in TLS key and trust stores, reachable through
 * the troubleshooting operation framework via its definition and callback. The callback walks
 * deployed applications, then their connector configuration providers, configuration instances,
 * connection providers and TLS context factories, gathering store references into an
 * insertion-ordered map keyed so that repeated references merge their source labels. Each
 * collected store is then loaded and its entries written alias by alias with a validity
 * description computed against one timestamp taken per call. In runtime-wide mode a second section
 * resolves the JVM trust store from system properties or files under java.home and lists it the
 * same way.
 */
package org.mule.runtime.module.troubleshooting.internal.operations;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextKeyStoreConfiguration;
import org.mule.runtime.api.tls.TlsContextStoreConfiguration;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.config.ConfigurationProvider;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderState;
import org.mule.runtime.module.extension.api.runtime.config.ConfigurationProviderStateRegistry;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.Indenter;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.KeyStoreInspector;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.RenderingUtils;
import org.mule.runtime.module.troubleshooting.internal.operations.utils.TlsContextRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TroubleshootingOperation} that builds a key & trust store <b>inventory</b>: every certificate presented by every configured
 * connector key and trust store, plus the JVM trust store, listed by alias together with its entry type and validity.
 *
 * <p>
 * It runs in one of two modes:
 * <ul>
 * <li><b>Runtime-wide</b> (no {@code application}): the configured key/trust stores of every deployed application are collected,
 * plus the JVM-level trust store ({@code javax.net.ssl.trustStore}, or {@code jssecacerts}/{@code cacerts} under
 * {@code java.home}).
 * <li><b>Application-scoped</b> ({@code application=<name>}): only that application's configured key/trust stores are reported —
 * the JVM trust store is omitted because it is not tied to any single application.
 * </ul>
 *
 * <p>
 * Configured stores are discovered from the TLS wiring declared in connector configurations:
 * <ul>
 * <li>config {@link ConfigurationProvider} instances → {@link ConfigurationProviderState} → the live {@link ConnectionProvider}
 * instances → every {@link TlsContextFactory} found on the connection provider.
 * </ul>
 *
 * <p>
 * Passwords are never written to the output; only paths, aliases, entry types and validity windows are.
 */
public class KeyStoreInventoryOperation implements TroubleshootingOperation {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreInventoryOperation.class);

  public static final String KEY_STORE_INVENTORY_OPERATION_NAME = "keyStoreInventory";
  public static final String KEY_STORE_INVENTORY_OPERATION_DESCRIPTION =
      "Lists every certificate (alias, type and validity) in the configured connector key and trust stores plus the JVM trust store (cacerts), as a runtime-wide inventory.";

  public static final String APPLICATION_ARGUMENT_NAME = "application";
  public static final String APPLICATION_ARGUMENT_DESCRIPTION =
      "Application to collect configured key/trust stores from. If absent, all applications are included and the JVM trust store is also reported.";

  /**
   * Built once at class initialisation and returned unchanged by every getDefinition call.
   */
  private static final TroubleshootingOperationDefinition DEFINITION = createDefinition();

  /** Sentinel JVM trust store value meaning "no file-based trust store". */
  private static final String TRUST_STORE_NONE_SENTINEL = "NONE";

  /**
   * Used both to find a single application by name and to list all applications in runtime-wide
   * mode.
   */
  private final DeploymentService deploymentService;

  /**
   * @param deploymentService source of the deployed applications whose configured key/trust stores are collected
   */
  public KeyStoreInventoryOperation(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public TroubleshootingOperationDefinition getDefinition() {
    return DEFINITION;
  }

  @Override
  public TroubleshootingOperationCallback getCallback() {
    // The argument map yields null when the application argument was not supplied, which selects
    // runtime-wide mode; the current time is read once so every certificate in the report is
    // judged against the same instant.
    return (arguments, writer) -> {
      String applicationName = arguments.get(APPLICATION_ARGUMENT_NAME);
      long now = System.currentTimeMillis();

      if (applicationName == null) {
        // runtime-wide: every application's configured stores + the JVM trust store
        writeConfiguredStores(writer, now, null);
        writeJvmTrustStore(writer, now);
      } else {
        Application application = deploymentService.findApplication(applicationName);
        if (application == null) {
          // An unknown name produces only this line, with no store sections and no JVM trust
          // store.
          writer.write("Application '" + applicationName + "' not found." + System.lineSeparator());
        } else {
          writeConfiguredStores(writer, now, application);
        }
      }
    };
  }

  /** Renders the configured key/trust stores of one application (or of all deployed applications when {@code application} is null). */
  private void writeConfiguredStores(Writer writer, long nowMillis, Application application) throws IOException {
    writer.write("Configured Key Stores:" + System.lineSeparator());
    // Store headers sit one indentation level below the section title, and certificates one level
    // below their header, via the child Indenter taken in renderStore.
    Indenter storeIndent = new Indenter().child();

    Map<StoreKey, StoreRef> stores = collectConfiguredStores(application);
    // The map is empty both when nothing is configured and when every lookup failed, so both cases
    // print the same None line.
    if (stores.isEmpty()) {
      writer.write(storeIndent.indent("None\n"));
      return;
    }

    for (StoreRef store : stores.values()) {
      renderStore(store, nowMillis, storeIndent, writer);
    }
  }

  /**
   * Collects the distinct configured stores, either from the given application only, or — when {@code application} is null — from
   * every deployed application. Application- or provider-local failures are non-fatal and skipped.
   *
   * @param application the application to collect from, or null to collect from every deployed application.
   */
  private Map<StoreKey, StoreRef> collectConfiguredStores(Application application) {
    // A LinkedHashMap keeps discovery order, so stores print in the order applications, then
    // configurations, then TLS fields were visited.
    Map<StoreKey, StoreRef> stores = new LinkedHashMap<>();
    if (application != null) {
      try {
        collectFromApplication(application, stores);
      } catch (RuntimeException e) {
        LOGGER.debug("Could not collect key stores from application '{}'", safeName(application), e);
      }
      // The single-application path returns here, so getApplications is never consulted when a
      // specific application was requested.
      return stores;
    }
    List<Application> applications;
    try {
      applications = deploymentService.getApplications();
    } catch (RuntimeException e) {
      LOGGER.debug("Could not list deployed applications; configured key stores will not be reported", e);
      return stores;
    }
    if (applications == null) {
      return stores;
    }
    // Each application is wrapped separately so one failing application does not stop the rest
    // from being collected into the shared map.
    for (Application app : applications) {
      try {
        collectFromApplication(app, stores);
      } catch (RuntimeException e) {
        LOGGER.debug("Could not collect key stores from application '{}'", safeName(app), e);
      }
    }
    return stores;
  }

  private static void collectFromApplication(Application application, Map<StoreKey, StoreRef> stores) {
    String applicationName = application.getArtifactName();
    ArtifactContext artifactContext = application.getArtifactContext();
    // A null artifact context is treated as an application that has not started, so it contributes
    // nothing.
    if (artifactContext == null) {
      LOGGER.debug("Application '{}' is not started; skipping its configured key stores", applicationName);
      return;
    }
    Registry registry = artifactContext.getRegistry();
    if (registry == null) {
      LOGGER.debug("Application '{}' has no registry; skipping its configured key stores", applicationName);
      return;
    }
    Collection<ConfigurationProvider> providers = registry.lookupAllByType(ConfigurationProvider.class);
    if (providers == null || providers.isEmpty()) {
      LOGGER.debug("Application '{}' has no connector configurations; skipping its configured key stores", applicationName);
      return;
    }

    // The class loader and state registry are resolved once per application and shared by all its
    // configuration providers; either may be null.
    ClassLoader applicationClassLoader = resolveClassLoader(application);
    ConfigurationProviderStateRegistry stateRegistry =
        registry.lookupByType(ConfigurationProviderStateRegistry.class).orElse(null);

    // Runtime exceptions from one provider are logged and skipped, so the remaining providers of
    // the same application are still inspected.
    for (ConfigurationProvider provider : providers) {
      try {
        collectFromProvider(provider, stateRegistry, applicationName, applicationClassLoader, stores);
      } catch (RuntimeException e) {
        LOGGER.debug("Could not collect key stores from configuration '{}' of application '{}'", safeName(provider),
            applicationName, e);
      }
    }
  }

  private static void collectFromProvider(ConfigurationProvider provider, ConfigurationProviderStateRegistry stateRegistry,
                                          String applicationName, ClassLoader applicationClassLoader,
                                          Map<StoreKey, StoreRef> stores) {
    ConfigurationProviderState state = stateFor(provider, stateRegistry);
    // Only configuration instances that carry a connection provider can reference TLS stores; the
    // others are skipped.
    for (ConfigurationInstance instance : state.getConfigurationInstances()) {
      Optional<? extends ConnectionProvider<?>> connectionProvider = instance.getConnectionProvider();
      if (!connectionProvider.isPresent()) {
        continue;
      }
      // Delegating wrappers are unwrapped first so the TLS factory search runs against the
      // underlying connection provider's own fields.
      ConnectionProvider<?> realProvider = RenderingUtils.unwrapDelegates(connectionProvider.get());
      for (Map.Entry<String, TlsContextFactory> tlsField : TlsContextRenderer.findTlsContextFactories(realProvider)
          .entrySet()) {
        // The map key is used as the TLS field name in the source label, and the provider name as
        // the configuration name.
        collectFromTlsContext(tlsField.getValue(), provider.getName(), tlsField.getKey(), applicationName, applicationClassLoader,
                              stores);
      }
    }
  }

  private static void collectFromTlsContext(TlsContextFactory tls, String configName, String tlsFieldName, String applicationName,
                                            ClassLoader applicationClassLoader, Map<StoreKey, StoreRef> stores) {
    TlsContextRenderer.TlsStores tlsStores = TlsContextRenderer.storesOf(tls);

    TlsContextKeyStoreConfiguration keyStore = tlsStores.keyStore();
    if (keyStore != null) {
      // Key stores are keyed with their alias, so the same file used with two different aliases is
      // reported as two separate stores, each filtered to its alias.
      addStore(stores, new StoreKey(keyStore.getPath(), applicationName, keyStore.getType(), keyStore.getAlias()),
               new StoreRef(keyStore.getPath(), keyStore.getType(), keyStore.getPassword(), keyStore.getAlias(),
                            List.of(sourceLabel(applicationName, configName, tlsFieldName, "keyStore")),
                            applicationClassLoader));
    }

    TlsContextStoreConfiguration trustStore = tlsStores.trustStore();
    if (trustStore != null) {
      // Trust stores get a null alias in both key and reference, so every entry of the trust store
      // is listed.
      addStore(stores, new StoreKey(trustStore.getPath(), applicationName, trustStore.getType(), null),
               new StoreRef(trustStore.getPath(), trustStore.getType(), trustStore.getPassword(), null,
                            List.of(sourceLabel(applicationName, configName, tlsFieldName, "trustStore")),
                            applicationClassLoader));
    }
  }

  /** Records a store with a non-empty path, merging the source labels into an existing entry with the same key. */
  private static void addStore(Map<StoreKey, StoreRef> stores, StoreKey key, StoreRef ref) {
    // References without a path are dropped before merging, so stores with a null or empty path
    // never reach rendering.
    if (key.path() == null || key.path().isEmpty()) {
      return;
    }
    // On a duplicate key the first reference keeps its password and class loader and only gains
    // sources; e.g. configs a and b of app x both using keystore ks.jks with type JKS and no alias
    // give one entry with two labels.
    stores.merge(key, ref, (existing, incoming) -> existing.withAdditionalSources(incoming.sources()));
  }

  private static void renderStore(StoreRef store, long nowMillis, Indenter indent, Writer writer) throws IOException {
    writer.write(indent.indent(describeStoreHeader(store) + "\n"));
    Indenter certIndent = indent.child();

    // The store is loaded with the owning application's class loader captured during collection,
    // and a fresh password array from passwordChars.
    KeyStore keyStore = KeyStoreInspector.loadStore(store.path(), store.type(), store.passwordChars(), store.classLoader());
    if (keyStore == null) {
      // The path and sources are logged, but never the password.
      LOGGER.debug("Could not load configured store '{}' from source(s) '{}'", store.path(), store.sources());
      writer.write(certIndent.indent("(store could not be loaded)\n"));
      return;
    }

    writeCertificates(keyStore, store.aliasFilter(), nowMillis, certIndent, writer);
  }

  private void writeJvmTrustStore(Writer writer, long nowMillis) throws IOException {
    // The leading line separator leaves a blank line between the configured-stores section and
    // this one.
    writer.write(System.lineSeparator() + "JVM Trust Store:" + System.lineSeparator());
    Indenter indent = new Indenter().child();

    ResolvedTrustStore resolved = resolveJvmTrustStore();
    if (resolved == null) {
      writer.write(indent.indent("(no JVM trust store found)\n"));
      return;
    }

    // The header shows path, optional type and which resolution step found it, e.g.
    // /jdk/lib/security/cacerts  [cacerts].
    writer.write(indent.indent(resolved.path() + typeSuffix(resolved.type()) + "  [" + resolved.source() + "]\n"));
    // A trust store property set to the exact value NONE is printed but not loaded, since there is
    // no file to open.
    if (resolved.isNoneSentinel()) {
      writer.write(indent.child().indent("(not a file-based trust store)\n"));
      return;
    }

    Indenter certIndent = indent.child();
    KeyStore keyStore = loadJvmTrustStoreFromFile(resolved);
    if (keyStore == null) {
      writer.write(certIndent.indent("(store could not be loaded)\n"));
      return;
    }
    writeCertificates(keyStore, null, nowMillis, certIndent, writer);
  }

  /** Loads the JVM trust store straight from its filesystem path rather than as an application resource. */
  private static KeyStore loadJvmTrustStoreFromFile(ResolvedTrustStore resolved) {
    Path path;
    try {
      // Paths.get can reject a configured property value, which is reported as a load failure
      // instead of propagating.
      path = Paths.get(resolved.path());
    } catch (InvalidPathException e) {
      LOGGER.debug("Configured JVM trust store path '{}' is not a valid filesystem path", resolved.path(), e);
      return null;
    }
    return KeyStoreInspector.loadStoreFromFile(path, resolved.type(), resolved.passwordChars());
  }

  private static void writeCertificates(KeyStore keyStore, String aliasFilter, long nowMillis, Indenter indent, Writer writer)
      throws IOException {
    // A null alias filter, as passed for trust stores and the JVM store, collects every alias.
    List<KeyStoreInspector.CertificateEntry> entries = KeyStoreInspector.collectCertificates(keyStore, aliasFilter);
    if (entries.isEmpty()) {
      writer.write(indent.indent("(no certificates found)\n"));
      return;
    }
    for (KeyStoreInspector.CertificateEntry entry : entries) {
      writeCertificateEntry(entry, nowMillis, indent, writer);
    }
  }

  private static void writeCertificateEntry(KeyStoreInspector.CertificateEntry entry, long nowMillis, Indenter indent,
                                            Writer writer)
      throws IOException {
    // A null entry type prints as n/a rather than the string null.
    String type = entry.entryType() != null ? entry.entryType() : "n/a";
    List<X509Certificate> certificates = entry.certificates();
    if (certificates.isEmpty()) {
      // An entry holding no X.509 certificates still gets one line so its alias appears in the
      // inventory.
      writer.write(indent.indent("- alias=" + entry.alias() + " type=" + type + " (not an X.509 certificate)\n"));
      return;
    }
    for (int i = 0; i < certificates.size(); i++) {
      String validity = KeyStoreInspector.describeValidity(certificates.get(i), nowMillis);
      // The first certificate of a chain carries no suffix; a chain of three under alias a prints
      // lines for a, a chain[1] and a chain[2].
      String chainSuffix = i > 0 ? " chain[" + i + "]" : "";
      writer.write(indent.indent("- alias=" + entry.alias() + chainSuffix + " type=" + type + " validity=" + validity + "\n"));
    }
  }

  // ---------------------------------------------------------------------------------------------
  // JVM trust store resolution
  // ---------------------------------------------------------------------------------------------

  /**
   * Resolves the JVM trust store: {@code javax.net.ssl.trustStore} if set, otherwise {@code jssecacerts}, then {@code cacerts}
   * under {@code java.home}.
   */
  private static ResolvedTrustStore resolveJvmTrustStore() {
    // Type and password are read once and attached to whichever candidate wins, so they apply
    // equally to the configured path, jssecacerts or cacerts.
    String type = emptyToNull(System.getProperty("javax.net.ssl.trustStoreType"));
    String password = trustStorePassword();

    String configured = emptyToNull(System.getProperty("javax.net.ssl.trustStore"));
    // An explicitly configured path is returned without checking that the file exists; a missing
    // file surfaces later as a load failure.
    if (configured != null) {
      return new ResolvedTrustStore(configured, type, password, "javax.net.ssl.trustStore");
    }

    String javaHome = emptyToNull(System.getProperty("java.home"));
    if (javaHome == null) {
      return null;
    }
    Path jssecacerts = Paths.get(javaHome, "lib", "security", "jssecacerts");
    // jssecacerts is checked first and wins over cacerts when both regular files exist; if neither
    // exists, null leads to the no-trust-store message.
    if (Files.isRegularFile(jssecacerts)) {
      return new ResolvedTrustStore(jssecacerts.toString(), type, password, "jssecacerts");
    }
    Path cacerts = Paths.get(javaHome, "lib", "security", "cacerts");
    if (Files.isRegularFile(cacerts)) {
      return new ResolvedTrustStore(cacerts.toString(), type, password, "cacerts");
    }
    return null;
  }

  /**
   * A blank password property is turned into null, so loading receives null instead of an empty
   * string.
   */
  private static String trustStorePassword() {
    // Only ever used as a local, in-memory load credential — never echoed in any output line.
    return emptyToNull(System.getProperty("javax.net.ssl.trustStorePassword"));
  }

  // ---------------------------------------------------------------------------------------------
  // rendering & helpers
  // ---------------------------------------------------------------------------------------------

  private static String describeStoreHeader(StoreRef store) {
    // Example header: ks.jks (type=JKS) alias=server  [app 'x' config 'c' tls keyStore], with
    // multiple sources joined by commas.
    String alias = store.aliasFilter() != null ? " alias=" + store.aliasFilter() : "";
    return store.path() + typeSuffix(store.type()) + alias + "  [" + String.join(", ", store.sources()) + "]";
  }

  private static String typeSuffix(String type) {
    // Null and empty types both produce no suffix, so an undeclared type leaves the path bare.
    return type != null && !type.isEmpty() ? " (type=" + type + ")" : "";
  }

  private static String sourceLabel(String applicationName, String configName, String tlsFieldName, String role) {
    // Example: app 'x', config 'c', field tls, role keyStore gives app 'x' config 'c' tls
    // keyStore, which is also what duplicate detection compares when merging.
    return "app '" + applicationName + "' config '" + configName + "' " + tlsFieldName + " " + role;
  }

  private static ClassLoader resolveClassLoader(Application application) {
    ArtifactClassLoader artifactClassLoader = application.getArtifactClassLoader();
    // Yields null when the application has no artifact class loader, and that null is passed
    // through to store loading.
    return artifactClassLoader != null ? artifactClassLoader.getClassLoader() : null;
  }

  private static ConfigurationProviderState stateFor(ConfigurationProvider provider,
                                                     ConfigurationProviderStateRegistry stateRegistry) {
    // Without a state registry, or without recorded state for the provider, a freshly constructed
    // state is used so the caller's loop needs no null check.
    if (stateRegistry == null) {
      return new ConfigurationProviderState();
    }
    return stateRegistry.getState(provider).orElseGet(ConfigurationProviderState::new);
  }

  private static String safeName(Application application) {
    // Used only in log messages; catching runtime exceptions keeps a failing getter from replacing
    // the exception being logged.
    try {
      String name = application.getArtifactName();
      return name != null ? name : "n/a";
    } catch (RuntimeException e) {
      return "n/a";
    }
  }

  private static String safeName(ConfigurationProvider provider) {
    try {
      // Same fallback as the application variant: a null or throwing name becomes n/a.
      String name = provider.getName();
      return name != null ? name : "n/a";
    } catch (RuntimeException e) {
      return "n/a";
    }
  }

  private static String emptyToNull(String value) {
    // isBlank means whitespace-only property values are treated as unset, the same as missing
    // ones.
    return value == null || value.isBlank() ? null : value;
  }

  // ---------------------------------------------------------------------------------------------
  // value types
  // ---------------------------------------------------------------------------------------------

  /** Identity of a configured store (path + owning application + declared type + alias filter), used to dedupe. */
  private record StoreKey(String path, String applicationName, String type, String aliasFilter) {
  }

  /** A configured store to inventory: where it lives, its declared type, password, alias filter, sources and class loader. */
  private record StoreRef(String path, String type, String password, String aliasFilter, List<String> sources,
                          ClassLoader classLoader) {

    /**
     * Returns a new array on every call, built from the stored string.
     */
    char[] passwordChars() {
      return password != null ? password.toCharArray() : null;
    }

    /**
     * Existing sources keep their order and new ones are appended only if not already present, so
     * merging the same label twice is a no-op.
     */
    StoreRef withAdditionalSources(List<String> additionalSources) {
      List<String> merged = new ArrayList<>(sources);
      for (String additionalSource : additionalSources) {
        if (!merged.contains(additionalSource)) {
          merged.add(additionalSource);
        }
      }
      // Every field except sources is taken from this instance, and the merged list is made
      // unmodifiable.
      return new StoreRef(path, type, password, aliasFilter, List.copyOf(merged), classLoader);
    }
  }

  /** Resolved JVM trust store, with the password used to load it (kept only in memory, never echoed). */
  private record ResolvedTrustStore(String path, String type, String password, String source) {

    /**
     * Same conversion as for configured stores: null password stays null, otherwise a new char
     * array.
     */
    char[] passwordChars() {
      return password != null ? password.toCharArray() : null;
    }

    boolean isNoneSentinel() {
      // Comparison is exact and case-sensitive, so only the path NONE is treated as the sentinel.
      return TRUST_STORE_NONE_SENTINEL.equals(path);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // definition
  // ---------------------------------------------------------------------------------------------

  private static TroubleshootingOperationDefinition createDefinition() {
    // The false flag pairs with the callback's handling of a missing application argument as
    // runtime-wide mode.
    ArgumentDefinition applicationArgument =
        ArgumentDefinition.of(APPLICATION_ARGUMENT_NAME, APPLICATION_ARGUMENT_DESCRIPTION, false);
    return TroubleshootingOperationDefinition.of(KEY_STORE_INVENTORY_OPERATION_NAME, KEY_STORE_INVENTORY_OPERATION_DESCRIPTION,
                                                 applicationArgument);
  }
}
