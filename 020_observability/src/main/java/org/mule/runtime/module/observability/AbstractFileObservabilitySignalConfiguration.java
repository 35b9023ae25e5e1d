/*
 * Reads an observability signal configuration from a YAML file and serves string, list and path
 * values from it. The file is looked up first among the artifact's resources, when a system
 * property enables application-level configuration, and otherwise in a directory given by the
 * subclass. Loading is lazy: the first getter call runs initialise once, which parses the file or
 * reports a missing file or a load error through subclass hooks. Each scalar or list element read
 * goes through one of two placeholder resolvers built from deployment and system properties,
 * chosen per key by isArtifactLevelProperty. Arrays in the file are exposed as scopes, each
 * element wrapped in a read-only view that maps absolute keys into that element.
 */
package org.mule.runtime.module.observability;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.mule.api.annotation.NoExtend;
import org.mule.runtime.config.api.properties.ConfigurationPropertiesResolver;
import org.mule.runtime.config.internal.model.dsl.config.DefaultConfigurationPropertiesResolver;
import org.mule.runtime.config.internal.model.dsl.config.MapConfigurationPropertiesProvider;
import org.mule.runtime.config.internal.model.dsl.config.SystemPropertiesConfigurationProvider;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfigurationFileFinder;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfigurationPropertyResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoExtend
public abstract class AbstractFileObservabilitySignalConfiguration
    extends AbstractObservabilitySignalConfiguration {

  /**
   * Handed to the runtime-level deployment properties provider for its messages.
   */
  private static final Logger logger = LoggerFactory.getLogger(AbstractFileObservabilitySignalConfiguration.class);

  /**
   * One YAML-backed mapper shared by all instances; it is only used to read trees.
   */
  private static final ObjectMapper configFileMapper;
  /**
   * Formatted with the offending key and the Jackson node type found there.
   */
  private static final String UNSUPPORTED_TYPE_ERROR_MESSAGE =
      "Configuration key '%s' has an unsupported type %s. Only string values are allowed.";
  /**
   * Description given to the artifact-level map provider, formatted with the artifact id.
   */
  private static final String OPEN_TELEMETRY_ARTIFACT_LEVEL_CONFIGURATION_PROPERTIES =
      "OpenTelemetry artifact level configuration properties. Artifact name: %s.";
  private static final String OPEN_TELEMETRY_RUNTIME_LEVEL_DEPLOYMENT_PROPERTIES_WARNING =
      "OpenTelemetry runtime-level deployment (invalid deployment properties are warned and ignored). Artifact name: %s.";

  static {
    configFileMapper = new ObjectMapper(new YAMLFactory());
  }

  private final ObservabilitySignalConfigurationPropertyResolver observabilitySignalRuntimeLevelConfigurationPropertyResolver;
  private final ObservabilitySignalConfigurationPropertyResolver observabilitySignalArtifactLevelConfigurationPropertyResolver;
  /**
   * Flips to true before initialise runs, so the file is looked up at most once per instance even
   * if loading throws.
   */
  private boolean isPropertiesInitialized = false;

  /**
   * Parsed YAML tree; stays null when no file was parsed, because it was missing or failed to
   * load.
   */
  private JsonNode configuration;
  /**
   * The file chosen by the last load, which may not exist; null before the first load or if the
   * lookup itself threw.
   */
  private File configurationFile;
  private final String artifactId;
  /**
   * Consulted only while application-level configuration is enabled.
   */
  private final ObservabilitySignalConfigurationFileFinder artifactResourceFinder;
  private static final String EXPORTERS_ARRAY_KEY = "exporters";

  /**
   * A null descriptor gives the artifact id "mule-runtime" and no deployment properties.
   */
  protected AbstractFileObservabilitySignalConfiguration(
                                                         ObservabilitySignalConfigurationFileFinder artifactResourceFinder,
                                                         DeployableArtifactDescriptor deployableArtifactDescriptor) {
    this(artifactResourceFinder, getArtifactDeploymentProperties(deployableArtifactDescriptor),
         getArtifactId(deployableArtifactDescriptor));
  }

  /**
   * Both resolvers are built here from the deployment properties, but the configuration file is
   * not read until the first getter call.
   */
  protected AbstractFileObservabilitySignalConfiguration(
                                                         ObservabilitySignalConfigurationFileFinder artifactResourceFinder,
                                                         Properties artifactDeploymentProperties, String artifactId) {
    this.artifactId = artifactId;

    // Entries whose key or value is not a String are dropped.
    Map<String, String> deploymentMap = filterStringConfigurationProperties(artifactDeploymentProperties);
    this.observabilitySignalRuntimeLevelConfigurationPropertyResolver = getRuntimeLevelConfigurationPropertyResolver(
                                                                                                                    deploymentMap,
                                                                                                                    artifactId);
    this.observabilitySignalArtifactLevelConfigurationPropertyResolver = getArtifactLevelConfigurationPropertyResolver(
                                                                                                                      deploymentMap,
                                                                                                                      artifactId);
    this.artifactResourceFinder = artifactResourceFinder;
  }

  @Override
  public String getStringValue(String configurationKey) {
    initialiseIfNecessary();

    // The raw value comes from the YAML tree, or from the system property of the same name when no
    // file was parsed; resolution then uses the resolver picked for the key.
    String configurationValue = readStringFromConfigOrSystemProperty(configurationKey);
    return resolveConfigurationProperty(configurationKey, configurationValue);
  }

  @Override
  public List<String> getStringListValue(String configurationKey) {
    initialiseIfNecessary();
    // Unlike getStringValue, there is no system-property fallback for lists.
    if (configuration == null) {
      return null;
    }
    return readStringListFromConfig(configurationKey);
  }

  /**
   * Null-guarded resolution used by the scoped views, which may find no value.
   */
  private String resolveValue(String key, String rawValue) {
    if (rawValue == null) {
      return null;
    }
    return resolveConfigurationProperty(key, rawValue);
  }

  @Override
  public List<ObservabilitySignalConfiguration> getExporterScopes(String rootKey) {
    // For example, the root key "tracing" looks up the array at "tracing.exporters".
    return getConfigurationScopes(rootKey + "." + EXPORTERS_ARRAY_KEY);
  }

  @Override
  public boolean hasExporterScopes(String rootKey) {
    return hasConfigurationScopes(rootKey + "." + EXPORTERS_ARRAY_KEY);
  }

  /**
   * An entry that is not an array is treated as absent, which matches getConfigurationScopes.
   */
  @Override
  public boolean hasConfigurationScopes(String key) {
    initialiseIfNecessary();
    return arrayNode(configuration, key) != null;
  }

  @Override
  public List<ObservabilitySignalConfiguration> getConfigurationScopes(String key) {
    initialiseIfNecessary();
    // At the top level the lookup key and the array key are the same absolute key.
    return scopesOf(configuration, key, key);
  }

  /**
   * Returns null when no file was loaded, or the key is missing, explicitly null or not an array. Callers then treat the
   * configuration as having no scopes under it.
   */
  private static JsonNode arrayNode(JsonNode tree, String key) {
    if (tree == null) {
      return null;
    }
    JsonNode node = readFromConfiguration(key, tree);
    return node != null && node.isArray() ? node : null;
  }

  /**
   * relativeKey locates the array inside tree, while arrayKey is the absolute key each view uses
   * as its prefix; a missing or non-array entry gives an empty list.
   */
  private List<ObservabilitySignalConfiguration> scopesOf(JsonNode tree, String relativeKey, String arrayKey) {
    JsonNode array = arrayNode(tree, relativeKey);
    if (array == null) {
      return Collections.emptyList();
    }
    List<ObservabilitySignalConfiguration> scopes = new ArrayList<>();
    for (JsonNode element : array) {
      scopes.add(new ScopedExporterConfiguration(this, element, arrayKey));
    }
    return scopes;
  }

  /**
   * A read-only view over a single element of an array, resolving keys against that element and delegating placeholder
   * resolution, relative paths and change listeners back to the parent configuration. Arrays inside the element are
   * scopes of their own.
   */
  private static final class ScopedExporterConfiguration extends AbstractObservabilitySignalConfiguration {

    private final AbstractFileObservabilitySignalConfiguration parent;
    private final JsonNode element;
    /**
     * The array key plus a trailing dot, e.g. "tracing.exporters.".
     */
    private final String arrayPrefix;
    /**
     * The array key's parent section plus a dot, e.g. "tracing.", so keys written for the
     * enclosing section also read from this element.
     */
    private final String rootPrefix;

    ScopedExporterConfiguration(AbstractFileObservabilitySignalConfiguration parent, JsonNode element, String arrayKey) {
      this.parent = parent;
      this.element = element;
      this.arrayPrefix = arrayKey + ".";
      int lastDot = arrayKey.lastIndexOf('.');
      // For an array key without an inner dot, such as "exporters", there is no parent section and
      // only the array prefix applies.
      this.rootPrefix = lastDot > 0 ? arrayKey.substring(0, lastDot + 1) : null;
    }

    /**
     * Keys outside both prefixes give null, so the typed getters fall back to their defaults. For example, with the array
     * key "tracing.exporters", "tracing.endpoint" and "tracing.exporters.endpoint" are both read as "endpoint" inside this
     * element.
     */
    private String relativeKey(String absoluteKey) {
      if (element == null) {
        return null;
      }
      // The array prefix is checked first because it also starts with the root prefix; reversed,
      // "tracing.exporters.endpoint" would become "exporters.endpoint".
      if (absoluteKey.startsWith(arrayPrefix)) {
        return absoluteKey.substring(arrayPrefix.length());
      }
      if (rootPrefix != null && absoluteKey.startsWith(rootPrefix)) {
        return absoluteKey.substring(rootPrefix.length());
      }
      return null;
    }

    /**
     * Placeholders are resolved with the absolute key, so the parent's isArtifactLevelProperty sees the full key.
     */
    @Override
    public String getStringValue(String absoluteKey) {
      String relativeKey = relativeKey(absoluteKey);
      if (relativeKey == null) {
        return null;
      }
      // Same scalar rules as the top-level read: null or empty reads as unset, non-scalars throw.
      // There is no system-property fallback here.
      JsonNode node = readFromConfiguration(relativeKey, element);
      if (node == null || node.isNull()) {
        return null;
      }
      // Only scalar values are supported.
      if (!node.isValueNode()) {
        throw new IllegalArgumentException(String.format(UNSUPPORTED_TYPE_ERROR_MESSAGE, absoluteKey, node.getNodeType()));
      }
      String value = node.asText();
      if (value.isEmpty()) {
        return null;
      }
      return parent.resolveValue(absoluteKey, value);
    }

    @Override
    public List<String> getStringListValue(String absoluteKey) {
      String relativeKey = relativeKey(absoluteKey);
      // The lookup uses the relative key, while the absolute key picks the resolver and appears in
      // error messages.
      return relativeKey != null ? parent.readStringList(element, relativeKey, absoluteKey) : null;
    }

    @Override
    public Path getPathValue(String key, Path defaultValue) {
      // Relative paths are resolved by the parent exactly as for top-level values.
      return parent.getAbsolutePath(super.getPathValue(key, defaultValue));
    }

    @Override
    public boolean hasConfigurationScopes(String absoluteKey) {
      String relativeKey = relativeKey(absoluteKey);
      return relativeKey != null && arrayNode(element, relativeKey) != null;
    }

    @Override
    public List<ObservabilitySignalConfiguration> getConfigurationScopes(String absoluteKey) {
      String relativeKey = relativeKey(absoluteKey);
      // The absolute key becomes the nested array key, so prefixes stack:
      // "tracing.exporters.items" gives a nested view with prefix "tracing.exporters.items." and
      // root prefix "tracing.exporters.".
      return relativeKey != null ? parent.scopesOf(element, relativeKey, absoluteKey) : Collections.emptyList();
    }

    @Override
    public void doOnConfigurationChanged(Runnable doOnConfigurationChanged) {
      // Listeners are registered on the parent, so they do not depend on which view received them.
      parent.doOnConfigurationChanged(doOnConfigurationChanged);
    }
  }

  @Override
  public Path getPathValue(String key, Path defaultValue) {
    // A relative path is resolved the same way the configuration file is; a null result stays
    // null.
    return getAbsolutePath(super.getPathValue(key, defaultValue));
  }

  /**
   * Called when the chosen file does not exist; configuration then stays null.
   */
  protected abstract void onConfigurationFileNotFound();

  /**
   * Receives any exception thrown while locating or parsing the file, including one thrown from
   * onConfigurationFileNotFound; the file may be null if the lookup threw.
   */
  protected abstract void onConfigurationFileLoadError(Exception configurationException, File configurationFile);


  /**
   * Looked up among the artifact resources when that is enabled, then under
   * getSignalConfigurationFileDirectoryPath.
   */
  protected abstract String getSignalConfigurationFileName();

  protected abstract Path getSignalConfigurationFileDirectoryPath();

  /**
   * Returns null when the resource is missing or its URL does not convert to a URI.
   */
  protected static File findArtifactConfigFile(ClassLoader executionClassloader, String configFilePath) {
    try {
      URL resource = executionClassloader.getResource(configFilePath);
      return (resource != null) ? new File(resource.toURI()) : null;
    } catch (URISyntaxException e) {
      return null;
    }
  }

  protected File getConfigurationFile() {
    return this.configurationFile;
  }

  /**
   * Text for messages that describe where the file was searched for, matching the lookup order.
   */
  protected String getConfigurationFileLocations() {
    if (isApplicationLevelConfigurable()) {
      return String.format("at both '%s' artifact resources and the '%s' configuration path", this.artifactId,
                           getSignalConfigurationFileDirectoryPath());
    } else {
      return String.format("at the '%s' configuration path", getSignalConfigurationFileDirectoryPath());
    }
  }

  /**
   * Either of the two system properties enables it; they are read on every call.
   */
  protected static boolean isApplicationLevelConfigurable() {
    return Boolean.getBoolean("mule.observability.configuration.enableConfigurationAtApplicationLevel") ||
        Boolean.getBoolean("mule.tracing.configuration.enableTracerConfigurationAtApplicationLevel");
  }

  /**
   * Decides, per key, whether placeholders resolve through the artifact-level or the runtime-level
   * resolver.
   */
  protected abstract boolean isArtifactLevelProperty(String configurationKey);

  /**
   * Run once through initialiseIfNecessary; an override that skips loadConfiguration leaves
   * configuration null.
   */
  protected void initialise() {
    loadConfiguration();
  }

  private static String getArtifactId(DeployableArtifactDescriptor deployableArtifactDescriptor) {
    return deployableArtifactDescriptor != null ? deployableArtifactDescriptor.getName() : "mule-runtime";
  }

  private static Properties getArtifactDeploymentProperties(DeployableArtifactDescriptor deployableArtifactDescriptor) {
    return deployableArtifactDescriptor != null
        ? deployableArtifactDescriptor.getDeploymentProperties()
            .orElse(new Properties())
        : new Properties();
  }

  /**
   * Deployment properties are read through the warning provider, with a parent resolver over
   * system properties.
   */
  private ObservabilitySignalConfigurationPropertyResolver getRuntimeLevelConfigurationPropertyResolver(Map<String, String> deploymentMap,
                                                                                                       String artifactId) {
    return new ObservabilitySignalConfigurationPropertyResolver() {

      final ConfigurationPropertiesResolver configurationPropertiesResolver =
          new DefaultConfigurationPropertiesResolver(Optional.of(new DefaultConfigurationPropertiesResolver(Optional.empty(),
                                                                                                            new SystemPropertiesConfigurationProvider())),
                                                     new WarningDeploymentPropertiesProvider((deploymentMap),
                                                                                             String.format(OPEN_TELEMETRY_RUNTIME_LEVEL_DEPLOYMENT_PROPERTIES_WARNING,
                                                                                                           artifactId != null
                                                                                                               ? artifactId
                                                                                                               : "unknown"),
                                                                                             artifactId, logger));

      @Override
      public String resolve(String propertyReference) {
        return configurationPropertiesResolver.apply(propertyReference);
      }
    };
  }

  /**
   * Deployment properties are read through a plain map provider, with the same system-properties
   * parent resolver.
   */
  private ObservabilitySignalConfigurationPropertyResolver getArtifactLevelConfigurationPropertyResolver(Map<String, String> deploymentMap,
                                                                                                         String artifactId) {
    return new ObservabilitySignalConfigurationPropertyResolver() {

      final ConfigurationPropertiesResolver configurationPropertiesResolver =
          new DefaultConfigurationPropertiesResolver(Optional.of(new DefaultConfigurationPropertiesResolver(Optional.empty(),
                                                                                                            new SystemPropertiesConfigurationProvider())),
                                                     new MapConfigurationPropertiesProvider(deploymentMap,
                                                                                            String.format(OPEN_TELEMETRY_ARTIFACT_LEVEL_CONFIGURATION_PROPERTIES,
                                                                                                          artifactId)));

      @Override
      public String resolve(String propertyReference) {
        return configurationPropertiesResolver.apply(propertyReference);
      }
    };
  }

  private static Map<String, String> filterStringConfigurationProperties(Properties configurationProperties) {
    // stringPropertyNames also includes keys from the Properties defaults, so those are copied
    // too.
    Map<String, String> stringConfigurationProperties = new HashMap<>(configurationProperties.stringPropertyNames().size());
    for (String key : configurationProperties.stringPropertyNames()) {
      stringConfigurationProperties.put(key, configurationProperties.getProperty(key));
    }
    return stringConfigurationProperties;
  }

  private String resolveConfigurationProperty(String configurationKey, String configurationValue) {
    if (isArtifactLevelProperty(configurationKey)) {
      return observabilitySignalArtifactLevelConfigurationPropertyResolver.resolve(configurationValue);
    } else {
      return observabilitySignalRuntimeLevelConfigurationPropertyResolver.resolve(configurationValue);
    }
  }

  private void initialiseIfNecessary() {
    if (!isPropertiesInitialized) {
      this.isPropertiesInitialized = true;
      initialise();
    }
  }

  private void loadConfiguration() {
    try {

      this.configurationFile = getSignalConfigurationFromArtifactOrFromFileSystem();
      // A missing file is not an error; string reads then fall back to system properties.
      if (this.configurationFile.exists()) {
        parseConfiguration(this.configurationFile);
      } else {
        onConfigurationFileNotFound();
      }
    } catch (Exception configurationException) {
      onConfigurationFileLoadError(configurationException, this.configurationFile);
    }
  }

  private File getSignalConfigurationFromArtifactOrFromFileSystem() {
    return getSignalConfigurationResourceFromArtifactOrFromFileSystem(Path.of(getSignalConfigurationFileName()));
  }


  private File getSignalConfigurationResourceFromArtifactOrFromFileSystem(Path path) {
    File configurationFile = null;
    // When enabled, an artifact resource wins; otherwise, or when it is absent, the path is
    // resolved under the configuration directory.
    if (isApplicationLevelConfigurable()) {
      configurationFile = artifactResourceFinder.getResource(path.toString());
    }
    return configurationFile != null ? configurationFile : getSignalConfigurationFileDirectoryPath().resolve(path).toFile();
  }

  // A scalar explicitly set to null in YAML is treated as unset (null).
  // Non-scalar values (arrays, objects) are rejected.
  private String readStringFromConfigOrSystemProperty(String key) {
    if (configuration == null) {
      // No file parsed, so the system property named by the key is used as is, without the
      // empty-to-null rule below.
      return System.getProperty(key);
    }

    JsonNode node = readFromConfiguration(key, configuration);
    if (node == null || node.isNull()) {
      return null;
    }
    // Non-scalar value configured where a scalar is expected
    if (!node.isValueNode()) {
      throw new IllegalArgumentException(String.format(UNSUPPORTED_TYPE_ERROR_MESSAGE, key, node.getNodeType()));
    }
    // Numbers and booleans come back as text, e.g. 5 gives "5" and true gives "true".
    String value = node.asText();

    // Empty values are treated as unset.
    if (value.isEmpty()) {
      return null;
    }

    return value;
  }

  protected List<String> readStringListFromConfig(String key) {
    return readStringList(configuration, key, key);
  }

  /**
   * lookupKey is searched in tree, while key picks the resolver and appears in error messages;
   * top-level reads pass the same key twice.
   */
  private List<String> readStringList(JsonNode tree, String lookupKey, String key) {
    JsonNode node = readFromConfiguration(lookupKey, tree);
    if (node == null || node.isNull()) {
      return null;
    }

    List<String> result = new ArrayList<>();

    // A scalar where a list is expected throws; an explicit null was already treated as unset.
    if (!node.isArray()) {
      throw new IllegalArgumentException(String.format(UNSUPPORTED_TYPE_ERROR_MESSAGE, key, node.getNodeType()));
    }

    for (JsonNode elem : node) {
      if (!elem.isValueNode()) {
        throw new IllegalArgumentException(String.format(UNSUPPORTED_TYPE_ERROR_MESSAGE, key, elem.getNodeType()));
      }
      String raw = elem.asText();
      // Skip blank values
      if (raw != null && !raw.trim().isEmpty()) {
        String resolved = resolveConfigurationProperty(key, raw);
        if (!resolved.isEmpty()) {
          result.add(resolved);
        }
      }
    }
    return result;
  }

  private static JsonNode readFromConfiguration(String key, JsonNode configuration) {
    // Each dot-separated part is a field name, so "tracing.exporters" reads get("tracing") and
    // then get("exporters"); a field whose name contains a dot cannot be addressed.
    String[] path = key.split("\\.");
    JsonNode node = configuration;
    for (String pathPart : path) {
      node = node.get(pathPart);
      if (node == null) {
        return null;
      }
    }

    return node;
  }

  private Path getAbsolutePath(Path path) {
    if (path == null) {
      return null;
    }
    // Absolute paths are returned unchanged.
    if (path.isAbsolute()) {
      // Absolute path is returned as is if it is not relative.
      return path;
    }
    // A relative path is looked up like the configuration file, as an artifact resource when
    // enabled, otherwise under the configuration directory, and then made absolute.
    File absolutePathConversionFile = getSignalConfigurationResourceFromArtifactOrFromFileSystem(path);
    return absolutePathConversionFile.toPath().toAbsolutePath();
  }

  private void parseConfiguration(File configurationFile) throws IOException {
    // Replaces the whole tree; a parse failure leaves the previous value in place.
    configuration = configFileMapper.readTree(configurationFile);
  }
}
