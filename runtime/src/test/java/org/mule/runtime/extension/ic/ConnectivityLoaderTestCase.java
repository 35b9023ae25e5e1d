/*
 * Tests how a connector descriptor, found through the service loader, becomes an ExtensionModel.
 * ConnectivityTestHost.load takes a lambda that edits the raw descriptor map before loading, so
 * each test can remove or add entries and check the effect on the model. The model checks cover
 * naming, category, connection providers, operations, sources, value providers, dynamic output,
 * shared catalog types, OAuth grant types and the inline proxy parameter. The error hierarchy is
 * checked directly through ConnectivityErrorModelParserFactory, and again on an operation's
 * declared errors.
 */
package org.mule.runtime.extension.ic;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.extension.ic.ConnectivityTestHost.named;
import static org.mule.runtime.extension.ic.ConnectivityTestHost.parameter;
import static org.mule.runtime.extension.ic.ConnectivityTestHost.property;
import static org.mule.runtime.extension.ic.internal.loader.ExtensionConstants.EXTENSION_NAMESPACE_PREFIX;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.extension.api.connectivity.oauth.AuthorizationCodeGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.ClientCredentialsGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthGrantType;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.ic.internal.error.ConnectivityErrorModelParserFactory;
import org.mule.runtime.extension.ic.internal.parser.ConnectivityErrorModelParser;

import com.garletia.connectivity.mule.persistence.model.MuleErrorSerializableModel;

class ConnectivityLoaderTestCase {

  @Test
  void loadsConnectorModelFoundThroughServiceLoader() {
    // An empty lambda loads the descriptor unchanged, and the other tests compare their edits
    // against this baseline.
    ExtensionModel extension = ConnectivityTestHost.load(m -> {
    });
    assertEquals("petstore", extension.getName());
    assertEquals("petstore", extension.getXmlDslModel().getPrefix());
    // The XML namespace is EXTENSION_NAMESPACE_PREFIX with the extension name appended, while the
    // prefix is the bare name.
    assertEquals(EXTENSION_NAMESPACE_PREFIX + "petstore", extension.getXmlDslModel().getNamespace());
    assertEquals(Category.PREMIUM, extension.getCategory());
    ConfigurationModel config = extension.getConfigurationModels().get(0);
    // The order is fixed: "basic" is the first provider and "getPet" the first operation. Tests
    // that index with get(0) rely on this.
    assertEquals(List.of("basic", "oauth"), config.getConnectionProviders().stream().map(c -> c.getName()).collect(toList()));
    assertEquals(List.of("getPet", "listPets"), config.getOperationModels().stream().map(o -> o.getName()).collect(toList()));
    assertTrue(named(config.getOperationModels(), "listPets").isAutoPaging());
    assertTrue(named(config.getSourceModels(), "newPets").isPolling());
    ParameterModel category = parameter(named(config.getOperationModels(), "getPet"), "category");
    assertEquals("categories", category.getValueProviderModel().orElseThrow().getProviderId());
    assertTrue(named(config.getOperationModels(), "getPet").getOutput().hasDynamicType());
    assertTrue(parameter(named(config.getOperationModels(), "getPet"), "petId").isRequired());
  }

  /**
   * Under a Turkish default locale, uppercasing "i" gives a dotted capital İ, so a category
   * matched through default-locale case conversion would not equal PREMIUM.
   */
  @Test
  void categoryIsReadUnderATurkishDefaultLocale() {
    Locale defaultLocale = Locale.getDefault();
    Locale.setDefault(Locale.forLanguageTag("tr"));
    try {
      assertEquals(Category.PREMIUM, ConnectivityTestHost.load(m -> {
      }).getCategory());
    } finally {
      // The default locale is JVM-wide, so it is restored in finally even when the assertion
      // fails.
      Locale.setDefault(defaultLocale);
    }
  }

  @Test
  void catalogReferencesShareOneInstanceThroughCycles() {
    // The first operation is getPet, and its output type comes from the catalog.
    ObjectType pet = (ObjectType) ConnectivityTestHost.load(m -> {
    }).getConfigurationModels().get(0).getOperationModels().get(0).getOutput().getType();
    ObjectType owner = (ObjectType) pet.getFieldByName("owner").orElseThrow().getValue();
    // The owner's "pets" array holds the same pet instance, not a copy, so the cycle pet -> owner
    // -> pets -> pet resolves to one shared type.
    assertSame(pet, ((ArrayType) owner.getFieldByName("pets").orElseThrow().getValue()).getType());
  }

  @Test
  void requiredPropertiesFailTheLoadButTheTopLevelTestConnectionIsOptional() {
    // A missing "vendor" fails with a NullPointerException whose message names the property. An
    // unusable "catalog" value fails with an IllegalArgumentException. Removing "testConnection"
    // still loads, but the provider no longer supports connectivity testing.
    NullPointerException missing = assertThrows(NullPointerException.class, () -> ConnectivityTestHost.load(m -> m.remove("vendor")));
    assertTrue(missing.getMessage().startsWith("Missing property 'vendor'"));
    assertThrows(IllegalArgumentException.class, () -> ConnectivityTestHost.load(m -> m.put("catalog", "none")));
    ConnectionProviderModel basic = ConnectivityTestHost.load(m -> m.remove("testConnection")).getConfigurationModels().get(0)
        .getConnectionProviders().get(0);
    assertFalse(basic.supportsConnectivityTesting());
  }

  @Test
  @SuppressWarnings("unchecked")
  void oauthProvidersDeclareTheirGrantTypeAndHideTheAccessToken() {
    // Clones the second connection entry, the "oauth" one, into a new "code" provider that uses
    // the authorization-code grant. Both the entry and its nested authenticationType map are
    // copied, so the original oauth entry keeps its client-credentials grant.
    ExtensionModel extension = ConnectivityTestHost.load(m -> {
      List<Map<String, Object>> connections = (List<Map<String, Object>>) m.get("connections");
      Map<String, Object> authCode = new java.util.HashMap<>(connections.get(1));
      authCode.put("name", "code");
      Map<String, Object> auth = new java.util.HashMap<>((Map<String, Object>) authCode.get("authenticationType"));
      auth.put("subType", "authorizationCode");
      auth.put("authorizationUrl", "https://t.invalid/authorize");
      authCode.put("authenticationType", auth);
      connections.add(authCode);
    });
    List<ConnectionProviderModel> providers = extension.getConfigurationModels().get(0).getConnectionProviders();
    // The oauth provider declares a client-credentials grant, with the descriptor's token URL and
    // the default scopes "a b".
    OAuthGrantType clientCredentials = property(named(providers, "oauth"), OAuthModelProperty.class).getGrantTypes().get(0);
    assertTrue(clientCredentials instanceof ClientCredentialsGrantType);
    assertEquals("https://t.invalid/token", clientCredentials.getAccessTokenUrl());
    assertEquals("a b", clientCredentials.getDefaultScopes());
    AuthorizationCodeGrantType code =
        (AuthorizationCodeGrantType) property(named(providers, "code"), OAuthModelProperty.class).getGrantTypes().get(0);
    assertEquals("https://t.invalid/authorize", code.getAuthorizationUrl());
    // The oauth provider exposes only clientId and proxyConfig as parameters, so the access token
    // is never a user-facing parameter.
    assertEquals(List.of("clientId", "proxyConfig"),
                 named(providers, "oauth").getAllParameterModels().stream().map(p -> p.getName()).collect(toList()));
    // A provider without OAuth authentication carries no OAuthModelProperty at all.
    assertFalse(named(providers, "basic").getModelProperty(OAuthModelProperty.class).isPresent());
  }

  @Test
  void connectionProvidersGetAnOptionalInlineProxyParameter() {
    ConfigurationModel config = ConnectivityTestHost.load(m -> {
    }).getConfigurationModels().get(0);
    // proxyConfig on the basic provider is optional and can only be written inline, not as a
    // top-level element. It is an object type with a host field.
    ParameterModel proxy = parameter(config.getConnectionProviders().get(0), "proxyConfig");
    assertFalse(proxy.isRequired());
    assertFalse(proxy.getDslConfiguration().allowTopLevelDefinition());
    assertTrue(((ObjectType) proxy.getType()).getFieldByName("host").isPresent());
    // The proxy belongs to connections only, so operations do not receive a proxyConfig parameter.
    assertFalse(config.getOperationModels().get(0).getAllParameterModels().stream()
        .anyMatch(p -> p.getName().equals("proxyConfig")));
  }

  @Test
  void errorTypesFollowTheStatusCodeFamilies() {
    // The input mixes in a duplicate 404, an unchecked marker, 599, a custom RATE_LIMITED kind and
    // the family name client_error, so that merging and filtering get exercised.
    List<ConnectivityErrorModelParser> parsers = ConnectivityErrorModelParserFactory.createErrorModelParsers(
        List.of(error("404"), error("503"), error("302"), error("599"), error("RATE_LIMITED"), error("404"), error("__UNCHECKED"),
                error("client_error")),
        "PETSTORE");
    // Each parser becomes one string listing its ancestors, which makes the hierarchy checks plain
    // set lookups.
    Set<String> chains = parsers.stream().map(ConnectivityLoaderTestCase::chain).collect(toSet());
    // 404 sits under the CLIENT_ERROR family, and 503 under SERVER_ERROR. 302 and RATE_LIMITED
    // belong to no family and hang directly off MULE:ANY.
    assertTrue(chains.contains("PETSTORE:NOT_FOUND<PETSTORE:CLIENT_ERROR<MULE:ANY"));
    assertTrue(chains.contains("PETSTORE:SERVICE_UNAVAILABLE<PETSTORE:SERVER_ERROR<MULE:ANY"));
    assertTrue(chains.contains("PETSTORE:FOUND<MULE:ANY"));
    assertTrue(chains.contains("PETSTORE:SERVER_ERROR<MULE:ANY"));
    assertTrue(chains.contains("PETSTORE:RATE_LIMITED<MULE:ANY"));
    // TIMEOUT appears even though it is not in the input. It hangs under the connector's
    // CONNECTIVITY, which in turn sits under MULE:CONNECTIVITY.
    assertTrue(chains.contains("PETSTORE:TIMEOUT<PETSTORE:CONNECTIVITY<MULE:CONNECTIVITY<MULE:ANY"));
    // The repeated 404 and the explicit client_error each still yield a single parser.
    assertEquals(1, parsers.stream().filter(p -> p.getType().equals("NOT_FOUND")).count());
    assertEquals(1, parsers.stream().filter(p -> p.getType().equals("CLIENT_ERROR")).count());
    // Neither __UNCHECKED nor 599 produces an error type of its own.
    assertFalse(chains.stream().anyMatch(c -> c.contains("UNCHECKED") || c.contains("599")));
    // The operation model declares the same NOT_FOUND type, with CLIENT_ERROR as its parent.
    Set<ErrorModel> declared = ConnectivityTestHost.load(m -> {
    }).getConfigurationModels().get(0).getOperationModels().get(0).getErrorModels();
    assertTrue(declared.stream().anyMatch(e -> e.getType().equals("NOT_FOUND")
        && e.getParent().orElseThrow().getType().equals("CLIENT_ERROR")));
  }

  /**
   * Builds an error model with only its kind set.
   */
  private static MuleErrorSerializableModel error(String kind) {
    return MuleErrorSerializableModel.builder().kind(kind).build();
  }

  /**
   * Builds the chain recursively: "namespace:type", then "<" and the parent's chain, and stops at
   * a parser with no parent. For 404 this gives
   * "PETSTORE:NOT_FOUND<PETSTORE:CLIENT_ERROR<MULE:ANY".
   */
  private static String chain(org.mule.runtime.extension.api.loader.parser.ErrorModelParser parser) {
    return parser.getNamespace() + ":" + parser.getType() + parser.getParent().map(p -> "<" + chain(p)).orElse("");
  }
}
