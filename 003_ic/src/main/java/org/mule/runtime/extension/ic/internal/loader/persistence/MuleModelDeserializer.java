/*
 * Turns a nested map of parsed JSON into a MuleConnectorSerializableModel. It first builds every
 * named type under "catalog" through CatalogLoader and keeps a reference handler over that result
 * in a field. Every later type field, on operations, sources, value providers, errors and
 * connections, is then loaded through that handler, so "@ref:" names resolve to the shared catalog
 * instances. Required scalars go through requireProperty, which fails on absence or wrong type.
 * Optional lists go through getProperty and become empty lists when absent. The top-level test
 * connection is read first because it is the default for every connection.
 */
package org.mule.runtime.extension.ic.internal.loader.persistence;

import com.garletia.connectivity.mule.persistence.deserialize.MetadataTypeLoader;
import com.garletia.connectivity.mule.persistence.deserialize.ObjectTypeReferenceHandler;
import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleErrorSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleOperationSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleSourceSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleValueProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.ApiKeyHttpAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.HttpAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.MuleTestConnectionSerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2AuthCodeAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2AuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.oauth.OAuth2ClientCredentialsAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedContextReferenceVariable;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedObjectFieldSelector;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderReference;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderReferences;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedTypeReferenceExpression;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.Category;

/**
 * Implements the deserialization of the SerializableModel into a {@see MuleConnectorSerializableModel} instance
 * from the module it is part of.
 */
public class MuleModelDeserializer {

  /**
   * Replaced on each deserialize call and read by deserializeMetadataType; it must be assigned
   * before any type field is loaded, or the loader would get a null handler.
   */
  private ObjectTypeReferenceHandler refHandler;

  /**
   * Synchronized because refHandler is per-instance state: two concurrent calls on one instance
   * would otherwise overwrite each other's catalog handler mid-run.
   */
  public synchronized MuleConnectorSerializableModel deserialize(Map<?, ?> serialized) {
    // the catalog to be used to deserialize object type refs
    Map<?, ?> jsonCatalog = requireProperty(serialized, "catalog", Map.class);
    // All named types, including cyclic ones, are built here in one pass; a missing or unloadable
    // entry throws from CatalogLoader before any other property is read.
    Map<String, MetadataType> catalog = CatalogLoader.loadCatalog(jsonCatalog);
    // Assigned before the builder chain below, since each of its deserialize steps may call
    // deserializeMetadataType.
    this.refHandler = new ExternalCatalogObjectTypeReferenceHandler(catalog);

    // test connection + connections have to be deserialized beforehand
    MuleTestConnectionSerializableModel testConnection = deserializeTestConnection(getProperty(serialized, "testConnection"));
    // The builder arguments are evaluated left to right. Name, displayName, version, description,
    // vendor and category are mandatory, and the remaining properties may be absent.
    return MuleConnectorSerializableModel.builder()
        .name(requireProperty(serialized, "name", String.class))
        .displayName(requireProperty(serialized, "displayName", String.class))
        .version(requireProperty(serialized, "version", String.class))
        .description(requireProperty(serialized, "description", String.class))
        .vendor(requireProperty(serialized, "vendor", String.class))
        .category(getCategoryFromString(requireProperty(serialized, "category", String.class)))
        .connectionProviders(deserializeConnections(testConnection, getProperty(serialized, "connections")))
        .testConnection(testConnection)
        .operations(deserializeOperations(getProperty(serialized, "operations")))
        .sources(deserializeSources(getProperty(serialized, "sources")))
        .valueProviders(deserializeValueProviders(getProperty(serialized, "valueProviders")))
        .modelReference(getProperty(serialized, "modelReference"))
        .build();
  }

  /**
   * A null list gives an empty result. In each entry, a missing name or displayName throws a bare
   * NullPointerException from toString, and isPaginated must be a Boolean, not a string such as
   * "true".
   */
  private List<MuleOperationSerializableModel> deserializeOperations(List<Map<String, Object>> serializedOperations) {
    List<MuleOperationSerializableModel> result = new LinkedList<>();
    if (serializedOperations != null) {
      for (Map<String, Object> serializedOperation : serializedOperations) {
        MuleOperationSerializableModel muleOperationSerializableModel = MuleOperationSerializableModel.builder()
            .name(serializedOperation.get("name").toString())
            .displayName(serializedOperation.get("displayName").toString())
            .inputType(deserializeMetadataType(getProperty(serializedOperation, "inputType")))
            .outputType(deserializeMetadataType(getProperty(serializedOperation, "outputType")))
            .errorOutputType(deserializeMetadataType(getProperty(serializedOperation, "errorOutputType")))
            .errorModelList(deserializeErrorModels(getProperty(serializedOperation, "errorModelList")))
            .inputResolvedProviders(deserializeSerializedProviders(
                                                                   getProperty(serializedOperation, "inputResolvedProviders")))
            .outputResolvedProviders(deserializeSerializedProviders(
                                                                    getProperty(serializedOperation,
                                                                                "outputResolvedProviders")))
            .modelReference(getProperty(serializedOperation, "modelReference"))
            .isPaginated(requireProperty(serializedOperation, "isPaginated", Boolean.class))
            .build();
        result.add(muleOperationSerializableModel);
      }
    }
    return result;
  }

  /**
   * Reads the same keys and follows the same null and required-field rules as
   * deserializeOperations.
   */
  private List<MuleSourceSerializableModel> deserializeSources(List<Map<String, Object>> serializedSources) {
    List<MuleSourceSerializableModel> result = new LinkedList<>();
    if (serializedSources != null) {
      for (Map<String, Object> serializedSource : serializedSources) {
        MuleSourceSerializableModel muleSourceSerializableModel =
            MuleSourceSerializableModel.builder()
                .name(serializedSource.get("name").toString())
                .displayName(serializedSource.get("displayName").toString())
                .inputType(deserializeMetadataType(getProperty(serializedSource, "inputType")))
                .outputType(deserializeMetadataType(getProperty(serializedSource, "outputType")))
                .errorOutputType(deserializeMetadataType(getProperty(serializedSource, "errorOutputType")))
                .errorModelList(deserializeErrorModels(getProperty(serializedSource, "errorModelList")))
                .inputResolvedProviders(deserializeSerializedProviders(
                                                                       getProperty(serializedSource, "inputResolvedProviders")))
                .outputResolvedProviders(deserializeSerializedProviders(
                                                                        getProperty(serializedSource,
                                                                                    "outputResolvedProviders")))
                .modelReference(getProperty(serializedSource, "modelReference"))
                .isPaginated(requireProperty(serializedSource, "isPaginated", Boolean.class))
                .build();
        result.add(muleSourceSerializableModel);
      }
    }

    return result;
  }

  /**
   * Keys are selector strings parsed by SerializedObjectFieldSelector.create. Collectors.toMap
   * throws IllegalStateException if two keys produce equal selectors. A null input gives an
   * immutable empty map.
   */
  private Map<SerializedObjectFieldSelector, SerializedProviderReferences> deserializeSerializedProviders(Map<?, ?> providers) {
    if (providers == null)
      return Map.of();
    return providers.entrySet().stream()
        .collect(Collectors.toMap(
                                  e -> deserializeSerializedObjectFieldSelectorFromString((String) e.getKey()),
                                  e -> deserializeSerializedProviderReferences((Map<?, ?>) e.getValue())));
  }

  /**
   * Either reference may be missing, and a missing one is passed as null in its slot rather than
   * causing an error.
   */
  private SerializedProviderReferences deserializeSerializedProviderReferences(Map<?, ?> providerRefs) {
    Object valueProviderRef = getProperty(providerRefs, "valueProviderReference");
    SerializedProviderReference valueProvider =
        valueProviderRef != null ? deserializeSerializedProviderReference((Map<?, ?>) valueProviderRef) : null;
    Object metadataProviderRef = getProperty(providerRefs, "metadataProviderReference");
    SerializedProviderReference metadataProvider =
        metadataProviderRef != null ? deserializeSerializedProviderReference((Map<?, ?>) metadataProviderRef) : null;
    return new SerializedProviderReferences(valueProvider, metadataProvider);
  }

  /**
   * The name is not checked, and absent arguments become an empty list.
   */
  private SerializedProviderReference deserializeSerializedProviderReference(Map<?, ?> value) {
    return new SerializedProviderReference(getProperty(value, "name"),
                                           deserializeSerializedProviderArguments(getProperty(value, "arguments")));
  }

  /**
   * Each element must be a map, and a non-map element throws ClassCastException; the returned list
   * is unmodifiable.
   */
  private List<SerializedProviderArgument> deserializeSerializedProviderArguments(List<?> arguments) {
    if (arguments == null)
      return List.of();
    return arguments.stream()
        .map(arg -> (Map<?, ?>) arg)
        .map(this::deserializeSerializedProviderArgument)
        .toList();
  }

  /**
   * Unlike the string keys handled at deserializeSerializedProviders, the parameter selector here
   * arrives in object form with "relative" and "path" properties.
   */
  private SerializedProviderArgument deserializeSerializedProviderArgument(Map<?, ?> arg) {
    return new SerializedProviderArgument(deserializeSerializedObjectFieldSelector(getProperty(arg, "parameterSelector")),
                                          deserializeSerializedTypeReferenceExpression(getProperty(arg, "inputSelector")));
  }

  private SerializedObjectFieldSelector deserializeSerializedObjectFieldSelector(Map<?, ?> selector) {
    return new SerializedObjectFieldSelector(
                                             getProperty(selector, "relative"),
                                             ((List<String>) getProperty(selector, "path")).toArray(String[]::new));
  }

  private SerializedObjectFieldSelector deserializeSerializedObjectFieldSelectorFromString(String key) {
    return SerializedObjectFieldSelector.create(key);
  }

  /**
   * For example, {"name":"x"} becomes a context variable x, and {"relative":true,"path":["a","b"]}
   * becomes a selector with path [a, b].
   */
  private SerializedTypeReferenceExpression deserializeSerializedTypeReferenceExpression(Map<?, ?> typeRef) {
    String name = getProperty(typeRef, "name");
    // A present name takes precedence, and any relative or path properties alongside it are
    // ignored.
    if (name != null) {
      return new SerializedContextReferenceVariable(name);
    }
    // Unboxing into a primitive means a missing "relative" throws NullPointerException here, and a
    // non-Boolean value throws ClassCastException.
    boolean relative = getProperty(typeRef, "relative");
    String[] path = ((List<String>) getProperty(typeRef, "path")).toArray(String[]::new);
    return new SerializedObjectFieldSelector(relative, path);
  }

  /**
   * Value providers carry no displayName or error list; a null input gives an empty list, and each
   * name and isPaginated is required as with operations.
   */
  private List<MuleValueProviderSerializableModel> deserializeValueProviders(List<Map<String, Object>> serializedValueProviders) {
    List<MuleValueProviderSerializableModel> result = new LinkedList<>();
    if (serializedValueProviders != null) {
      for (Map<String, Object> serializedValueProvider : serializedValueProviders) {
        MuleValueProviderSerializableModel muleValueProviderSerializableModel = MuleValueProviderSerializableModel.builder()
            .name(serializedValueProvider.get("name").toString())
            .inputType(deserializeMetadataType(getProperty(serializedValueProvider, "inputType")))
            .errorOutputType(deserializeMetadataType(getProperty(serializedValueProvider, "errorOutputType")))
            .modelReference(getProperty(serializedValueProvider, "modelReference"))
            .providedValueType(deserializeMetadataType(getProperty(serializedValueProvider, "providedValueType")))
            .displayPropertiesType(deserializeMetadataType(getProperty(serializedValueProvider, "displayPropertiesType")))
            .isPaginated(requireProperty(serializedValueProvider, "isPaginated", Boolean.class))
            .build();
        result.add(muleValueProviderSerializableModel);
      }
    }
    return result;
  }

  /**
   * Kind, categories and modelReference are passed on without type checks; only errorType goes
   * through catalog-aware type loading.
   */
  private List<MuleErrorSerializableModel> deserializeErrorModels(List<Map<?, ?>> serializedErrorModels) {
    List<MuleErrorSerializableModel> result = new LinkedList<>();
    if (serializedErrorModels != null) {
      for (Map<?, ?> serializedErrorModel : serializedErrorModels) {
        MuleErrorSerializableModel muleErrorSerializableModel = MuleErrorSerializableModel.builder()
            .kind(getProperty(serializedErrorModel, "kind"))
            .categories(getProperty(serializedErrorModel, "categories"))
            .errorType(deserializeMetadataType(getProperty(serializedErrorModel, "errorType")))
            .modelReference(getProperty(serializedErrorModel, "modelReference"))
            .build();
        result.add(muleErrorSerializableModel);
      }
    }
    return result;
  }

  /**
   * A null input returns null, which deserializeConnections reads as "no per-connection override".
   */
  private MuleTestConnectionSerializableModel deserializeTestConnection(Map<?, ?> serialized) {
    if (serialized != null) {
      return MuleTestConnectionSerializableModel.builder()
          .modelReference(getProperty(serialized, "modelReference"))
          .build();
    }
    return null;
  }

  private List<MuleConnectionProviderSerializableModel> deserializeConnections(MuleTestConnectionSerializableModel globalTestConnection,
                                                                               List<Map<String, Object>> serializedConnections) {
    List<MuleConnectionProviderSerializableModel> result = new LinkedList<>();
    if (serializedConnections != null) {
      for (Map<String, Object> serializedConnection : serializedConnections) {
        MuleTestConnectionSerializableModel testConnectionOverride =
            deserializeTestConnection(getProperty(serializedConnection, "testConnection"));
        // For example, with a global model G, a connection that has no "testConnection" gets G,
        // and a connection with its own block gets that block's model instead.
        MuleTestConnectionSerializableModel effectiveTestConnection =
            testConnectionOverride != null ? testConnectionOverride : globalTestConnection;

        MuleConnectionProviderSerializableModel muleConnectionProviderSerializableModel = MuleConnectionProviderSerializableModel
            .builder()
            .inputType(deserializeMetadataType(getProperty(serializedConnection, "inputType")))
            .testConnection(effectiveTestConnection)
            .authenticationType(deserializeAuthenticationType(requireProperty(serializedConnection, "authenticationType",
                                                                              Map.class)))
            .hasExtensions(Boolean.TRUE.equals(getProperty(serializedConnection, "hasExtensions")))
            .modelReference(getProperty(serializedConnection, "modelReference"))
            .name(getProperty(serializedConnection, "name"))
            .build();
        result.add(muleConnectionProviderSerializableModel);
      }
    }
    return result;
  }

  /**
   * The "type" property picks the authentication class, and "subType" is optional except where
   * oauth2 uses it to pick a grant type.
   */
  private HttpAuthenticationType deserializeAuthenticationType(Map<?, ?> authenticationType) {
    String type = requireProperty(authenticationType, "type", String.class);
    String subType = getProperty(authenticationType, "subType");
    // TODO: support all types that can be found in persistence type level
    HttpAuthenticationType.Type httpAuthType = HttpAuthenticationType.Type.fromString(type);
    switch (httpAuthType) {
      // Basic and bearer carry only the type and the possibly null subType.
      case basic:
      case bearer:
        return new HttpAuthenticationType(httpAuthType, subType);
      // apiKey additionally requires string "in" and "name" properties.
      case apiKey:
        String in = requireProperty(authenticationType, "in", String.class);
        String name = requireProperty(authenticationType, "name", String.class);
        return new ApiKeyHttpAuthenticationType(subType, ApiKeyHttpAuthenticationType.In.fromString(in), name);
      case oauth2:
        OAuth2AuthenticationType.GrantType oAuthType = OAuth2AuthenticationType.GrantType.fromString(subType);
        // refreshUrl, scopes and tokenUrl are required before the grant type is checked, so a
        // missing one fails even for an unsupported grant; the elements of scopes are not
        // type-checked.
        String refreshUrl = requireProperty(authenticationType, "refreshUrl", String.class);
        List<String> scopes = requireProperty(authenticationType, "scopes", List.class);
        String tokenUrl = requireProperty(authenticationType, "tokenUrl", String.class);
        switch (oAuthType) {
          case clientCredentials:
            return new OAuth2ClientCredentialsAuthenticationType(refreshUrl, scopes, tokenUrl);
          // Only the authorization-code grant also requires authorizationUrl.
          case authorizationCode:
            String authorizationUrl = requireProperty(authenticationType, "authorizationUrl", String.class);
            return new OAuth2AuthCodeAuthenticationType(refreshUrl, scopes, authorizationUrl, tokenUrl);
          // Grant types other than clientCredentials and authorizationCode end here.
          default:
            throw new NotImplementedException("AuthType: " + type + " and subType: " + subType + " is not yet supported");
        }
      // Reached for any parsed type other than basic, bearer, apiKey and oauth2.
      default:
        throw new NotImplementedException("AuthType: " + type + " is not yet supported");
    }
  }

  /**
   * A fresh loader is built per call around the shared refHandler. An empty result becomes an
   * IllegalStateException that includes the input map.
   */
  private MetadataType deserializeMetadataType(Map<?, ?> serializedMetadataType) {
    MetadataTypeLoader metadataTypeLoader = new MetadataTypeLoader(refHandler);
    Optional<MetadataType> optionalMetadataType = metadataTypeLoader.load(serializedMetadataType);
    if (optionalMetadataType.isEmpty()) {
      throw new IllegalStateException("Unable to load type from " + serializedMetadataType);
    }
    return optionalMetadataType.get();
  }

  private Category getCategoryFromString(String categoryStr) {
    // Uppercasing with Locale.ROOT makes the match case-insensitive whatever the default locale
    // is; a name with no matching constant throws IllegalArgumentException from valueOf.
    return Category.valueOf(categoryStr.toUpperCase(Locale.ROOT));
  }

  /**
   * The cast is not checked at this point: an absent key gives null, and a value of the wrong type
   * only throws ClassCastException where the caller uses it as T.
   */
  private <T> T getProperty(Map<?, ?> map, String property) {
    return (T) map.get(property);
  }

  /**
   * A missing value and an explicit null both count as absent. For example, isPaginated given as
   * "true" fails with "to be Boolean, but was String".
   */
  private <T> T requireProperty(Map<?, ?> map, String property, Class<T> expectedClass) {
    Object object = map.get(property);
    if (object == null) {
      // The message appends the whole map being read, so the failing entry can be located.
      throw new NullPointerException("Missing property '" + property + "' while deserializing." + map);
    }
    if (!expectedClass.isInstance(object)) {
      throw new IllegalArgumentException("Expecting property '" +
          property + "' while deserializing to be " + expectedClass.getSimpleName() + ", but was " +
          object.getClass().getSimpleName());
    }
    return expectedClass.cast(object);
  }
}
