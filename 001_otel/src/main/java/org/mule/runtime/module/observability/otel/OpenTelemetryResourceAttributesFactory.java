/*
 * Builds the OpenTelemetry resource attribute set that identifies a Mule service, and resolves
 * each identity value from an artifact descriptor, the signal configuration or a system property.
 * Callers resolve the name, namespace, instance id and artifact type with the resolve methods,
 * then pass them to buildResourceAttributes. That method layers configured key-value pairs and
 * Anypoint metadata on top of the identity values. All members are static and the class keeps no
 * state.
 */
package org.mule.runtime.module.observability.otel;

import static org.mule.runtime.module.observability.otel.OpenTelemetryExporterConfigurationProperties.MULE_OPEN_TELEMETRY_EXPORTER_RESOURCE_CONTAINER_SERVICE_INSTANCE_ID;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.UUID;

import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalExporterConfigurator;
import org.slf4j.Logger;

public final class OpenTelemetryResourceAttributesFactory {

  private static final String SERVICE_NAME = "service.name";
  private static final String SERVICE_NAMESPACE = "service.namespace";
  private static final String SERVICE_INSTANCE_ID = "service.instance.id";
  private static final String MULE_ARTIFACT_TYPE_ATTRIBUTE = "mule.artifact.type";

  public static final String SERVICE_NAME_ATTRIBUTE = SERVICE_NAME;
  public static final String SERVICE_NAMESPACE_ATTRIBUTE = SERVICE_NAMESPACE;
  public static final String SERVICE_INSTANCE_ID_ATTRIBUTE = SERVICE_INSTANCE_ID;

  static final AttributeKey<String> SERVICE_NAME_KEY = AttributeKey.stringKey(SERVICE_NAME);
  static final AttributeKey<String> SERVICE_NAMESPACE_KEY = AttributeKey.stringKey(SERVICE_NAMESPACE);
  static final AttributeKey<String> SERVICE_INSTANCE_ID_KEY = AttributeKey.stringKey(SERVICE_INSTANCE_ID);
  static final AttributeKey<String> MULE_ARTIFACT_TYPE_ATTRIBUTE_KEY = AttributeKey.stringKey(MULE_ARTIFACT_TYPE_ATTRIBUTE);

  // static class - prevent instantiation
  private OpenTelemetryResourceAttributesFactory() {
    // Nothing to do here
  }

  public static Attributes buildResourceAttributes(String serviceName, String serviceNamespace, String serviceInstanceId,
                                                   String artifactType, ObservabilitySignalConfiguration config,
                                                   String resourceAttributesConfigKey,
                                                   String includeAnypointMetadataConfigKey) {
    // The three service identity attributes go in first, so a configured entry put later under the
    // same key replaces them, because the builder keeps the last value for a key.
    AttributesBuilder attributesBuilder = Attributes.builder()
        .put(SERVICE_NAME_KEY, serviceName)
        .put(SERVICE_NAMESPACE_KEY, serviceNamespace)
        .put(SERVICE_INSTANCE_ID_KEY, serviceInstanceId);
    // The artifact type attribute is optional: resolveArtifactType returns null when the
    // descriptor or its type is missing, and then no mule.artifact.type entry is emitted.
    if (artifactType != null) {
      attributesBuilder.put(MULE_ARTIFACT_TYPE_ATTRIBUTE_KEY, artifactType);
    }

    // With a null configuration only the identity attributes are returned. Otherwise configured
    // resource attributes are added before Anypoint metadata, so the metadata wins on a shared
    // key.
    if (config != null) {
      // Each configured value is stored under a string key, so values that look numeric or boolean
      // stay strings.
      config
          .getKeyValues(resourceAttributesConfigKey, KeyValueParser.KeyValueType.OTEL_RESOURCE_ATTRIBUTES)
          .forEach((key, value) -> attributesBuilder.put(AttributeKey.stringKey(key), value));

      // Include Anypoint metadata attributes if configured
      ObservabilitySignalExporterConfigurator.forConfiguration(config)
          .configureAnypointMetadata(
                                     () -> includeAnypointMetadataConfigKey,
                                     anypointMetadata -> anypointMetadata
                                         .forEach((key, value) -> attributesBuilder.put(AttributeKey.stringKey(key), value)));
    }

    return attributesBuilder.build();
  }

  /**
   * When a descriptor is given, its name replaces defaultValue as the fallback, and a value
   * configured under serviceNameConfigKey overrides both. For example, a descriptor named "orders"
   * with no configured name yields "orders". config must not be null.
   */
  public static String resolveServiceName(DeployableArtifactDescriptor artifactDescriptor, ObservabilitySignalConfiguration config, String serviceNameConfigKey, String defaultValue) {
    String actualDefaultValue = artifactDescriptor != null ? artifactDescriptor.getName() : defaultValue;
    return config.getStringValue(serviceNameConfigKey, actualDefaultValue);
  }

  public static String resolveServiceNamespace(ObservabilitySignalConfiguration config, String serviceNamespaceConfigKey) {
    return config.getStringValue(serviceNamespaceConfigKey);
  }

  /**
   * Uses the descriptor's id when one is present. Without a descriptor it logs a warning and
   * returns a new random UUID, so each such call yields a different id.
   */
  public static String resolveArtifactServiceInstanceId(DeployableArtifactDescriptor artifactDescriptor, Logger logger) {

    if (artifactDescriptor != null) {
      return artifactDescriptor.getDescriptorId();
    } else {
      logger.warn("Artifact descriptor not found. Auto-generating service.instance.id.");
      return UUID.randomUUID().toString();
    }
  }

  /**
   * The system property wins when it is set. Otherwise a fresh random UUID is returned, so two
   * calls without the property give different ids.
   */
  public static String resolveContainerServiceInstanceId() {
    return System.getProperty(MULE_OPEN_TELEMETRY_EXPORTER_RESOURCE_CONTAINER_SERVICE_INSTANCE_ID,
                              UUID.randomUUID().toString());
  }

  public static String resolveArtifactType(DeployableArtifactDescriptor artifactDescriptor) {
    if (artifactDescriptor == null) {
      return null;
    }

    ArtifactType artifactType = artifactDescriptor.getArtifactType();
    if (artifactType == null) {
      return null;
    }

    // Prefixes the type's string form, so a type rendered as "app" becomes "mule-app".
    return String.format("mule-%s", artifactType.getArtifactTypeAsString());
  }

}
