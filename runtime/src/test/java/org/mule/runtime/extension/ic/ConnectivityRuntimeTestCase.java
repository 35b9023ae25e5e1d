/*
 * Tests the runtime objects that the loaded connector model produces: operations, paging, a
 * polling source, value providers, metadata resolvers, connection providers and error mapping.
 * Each test builds providers and parameters through a ConnectivityTestHost and runs operations
 * with host.execute. execute hands back either the operation's result or the exception it raised
 * as a plain value, which the tests then cast. Most runtime pieces are taken from the model
 * through the host's factory helper and driven directly, with a connection from the provider being
 * tested.
 */
package org.mule.runtime.extension.ic;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.extension.ic.ConnectivityTestHost.factory;
import static org.mule.runtime.extension.ic.ConnectivityTestHost.parameter;
import static org.mule.runtime.extension.ic.ConnectivityTestHost.text;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.DefaultMetadataContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.parameterization.DefaultComponentParameterization;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.loader.parser.DefaultValueProviderFactoryContext;
import org.mule.runtime.extension.api.loader.parser.ValueProviderFactory;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.DefaultPollContext;
import org.mule.runtime.extension.api.runtime.source.DefaultSourceFactoryContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SdkSourceFactory;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;
import org.mule.runtime.extension.ic.internal.error.ConnectivityException;
import org.mule.runtime.extension.ic.internal.error.ConnectivityRuntimeException;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;

class ConnectivityRuntimeTestCase {

  /**
   * JUnit creates a new test instance for each test method, so every test gets its own host.
   */
  private final ConnectivityTestHost host = new ConnectivityTestHost();

  /**
   * Wraps text as a UTF-8 stream, so that stream-typed parameters can be fed in the way a flow
   * would supply them.
   */
  private static InputStream json(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void operationRunsThroughTheInterpreterWithStreamsReadAsJson() {
    Map<String, Object> parameters = new HashMap<>(Map.of("petId", 7, "details", json("{\"color\":\"brown\"}"), "config-ref", "c"));
    Result<?, ?> result = (Result<?, ?>) host.execute(host.basic(), "getPet", parameters);
    // The echoed input holds the streamed details as parsed JSON rather than a string, and leaves
    // out "config-ref". The payload reports the operation as "op:getPet".
    assertEquals("{\"operation\":\"op:getPet\",\"input\":{\"details\":{\"color\":\"brown\"},\"petId\":7}}", text(result.getOutput()));
    assertEquals("json", result.getMediaType().orElseThrow().getSubType());
    assertEquals(Map.of("statusCode", "200"), result.getAttributes().orElseThrow());
    // Invalid JSON in the details stream does not escape execute. It comes back as a
    // ModuleException of type EXPRESSION.
    Object unreadable = host.execute(host.basic(), "getPet", new HashMap<>(Map.of("petId", 7, "details", json("{nope"))));
    assertEquals("EXPRESSION", ((ModuleException) unreadable).getType().getType());
  }

  @Test
  @SuppressWarnings("unchecked")
  void pagedOperationPagesUntilNoNextPage() throws Exception {
    // The same provider both builds the paging provider and supplies the connection used to fetch
    // its pages.
    ConnectionProvider<Connection> provider = host.basic();
    PagingProvider<Connection, TypedValue<String>> pages = (PagingProvider<Connection, TypedValue<String>>) host
        .execute(provider, "listPets", new HashMap<>(Map.of("total", 3, "filter", json("{\"kind\":\"cat\"}"))));
    Connection connection = provider.connect();
    // With total 3, the pages hold two items, then one, and then an empty page marks the end.
    assertEquals(List.of("{\"index\":1}", "{\"index\":2}"), values(pages.getPage(connection)));
    assertEquals(List.of("{\"index\":3}"), values(pages.getPage(connection)));
    assertTrue(pages.getPage(connection).isEmpty());
  }

  @Test
  @SuppressWarnings("unchecked")
  void pollingSourceResumesFromTheWatermark() throws Exception {
    // The context collects the results accepted during each poll and keeps the watermark between
    // polls.
    DefaultPollContext<Object, Object> context = new DefaultPollContext<>();
    PollingSource<Object, Object> source = source(host.basic(), Map.of("batch", 3));
    source.onStart();
    // With batch 3, each poll continues from the watermark: the first returns 1 to 3 and the
    // second 4 to 6.
    for (String expected : new String[] {"[1, 2, 3]", "[4, 5, 6]"}) {
      context.beginPoll();
      source.poll(context);
      context.endPoll();
      // The regex keeps only the first number in each output, so the accepted results can be
      // compared as a list of indexes.
      assertEquals(expected, context.getAccepted().stream().map(r -> text(r.getOutput()).replaceAll("\\D*(\\d+).*", "$1"))
          .collect(toList()).toString());
    }
    // The watermark ends at 6, the last index accepted.
    assertEquals(6, context.getWatermark().orElseThrow());

    DefaultPollContext<Object, Object> expired = new DefaultPollContext<>();
    // On the oauth provider, a 401 does not escape poll. The context records a connection
    // exception whose cause is AccessTokenExpiredException.
    PollingSource<Object, Object> oauthSource =
        source(host.provider("oauth", Map.of("clientId", "app")), Map.of("errorKind", "401"));
    oauthSource.onStart();
    expired.beginPoll();
    oauthSource.poll(expired);
    assertTrue(expired.getConnectionException().orElseThrow().getCause() instanceof AccessTokenExpiredException);
  }

  @SuppressWarnings("unchecked")
  private PollingSource<Object, Object> source(ConnectionProvider<Connection> provider, Map<String, Object> parameters) {
    // The first source model is the polling source. Its SdkSourceFactory is fetched from that
    // model, and the source is built with the given provider and parameters.
    SourceModel model = host.extension.getConfigurationModels().get(0).getSourceModels().get(0);
    return (PollingSource<Object, Object>) factory(model, SdkSourceFactory.class)
        .createMessageSource(new DefaultSourceFactoryContext(provider, new DefaultComponentParameterization<>(model, parameters)));
  }

  @Test
  void valueProviderCollectsAllPagesAndReportsParameterErrors() throws Exception {
    Connection connection = host.basic().connect();
    // Values from every page are merged. resolve returns a Set, so the ids are sorted before the
    // list comparison.
    assertEquals(List.of("north-1", "north-2", "north-3"),
                 resolve(() -> connection, Map.of("shop", "north")).stream().map(Value::getId).sorted().collect(toList()));
    // Leaving out the required "shop" fails with MISSING_REQUIRED_PARAMETERS, and the message ends
    // with the missing names in brackets.
    ValueResolvingException missing = assertThrows(ValueResolvingException.class, () -> resolve(() -> connection, Map.of()));
    assertEquals("MISSING_REQUIRED_PARAMETERS", missing.getFailureCode());
    assertTrue(missing.getMessage().endsWith("[shop]"));
    // A null connection supplier is reported as PROCESSING_FAILURE rather than as a missing
    // parameter.
    assertEquals("PROCESSING_FAILURE",
                 assertThrows(ValueResolvingException.class, () -> resolve(null, Map.of("shop", "north"))).getFailureCode());
    ConnectionProvider<Connection> provider = host.basic();
    Connection released = provider.connect();
    provider.disconnect(released);
    // A connection released by disconnect is still passed in, but its HTTP client has stopped, so
    // resolving fails with PROCESSING_FAILURE.
    ValueResolvingException failed = assertThrows(ValueResolvingException.class, () -> resolve(() -> released, Map.of("shop", "x")));
    assertEquals("PROCESSING_FAILURE", failed.getFailureCode());
    assertTrue(failed.getMessage().contains("No started HTTP client"));
  }

  /**
   * Builds the value provider for getPet's "category" parameter from the given connection supplier
   * and parameter values, and resolves it at once.
   */
  private java.util.Set<Value> resolve(Supplier<Object> connection, Map<String, Object> values) throws ValueResolvingException {
    OperationModel getPet = host.operation("getPet");
    return factory(parameter(getPet, "category"), ValueProviderFactory.class)
        .create(new DefaultValueProviderFactoryContext(connection, new DefaultComponentParameterization<>(getPet, values)))
        .resolve();
  }

  @Test
  @SuppressWarnings("unchecked")
  void metadataResolversAskTheInterpreterForTheKey() throws Exception {
    OperationModel getPet = host.operation("getPet");
    DefaultMetadataContext context = new DefaultMetadataContext(host.basic().connect());
    // The key "id,name" becomes an object type with exactly those two fields, in that order.
    ObjectType output = (ObjectType) factory(getPet, OutputTypeResolver.class).getOutputType(context, "id,name");
    assertEquals(List.of("id", "name"), output.getFields().stream().map(f -> f.getKey().getName().getLocalPart()).collect(toList()));
    // For the input parameter "details", the key "color" yields an object with one field.
    ObjectType input = (ObjectType) factory(parameter(getPet, "details"), InputTypeResolver.class).getInputMetadata(context, "color");
    assertEquals(1, input.getFields().size());
    // A metadata context without a connection fails with a ConnectionException.
    assertThrows(ConnectionException.class,
                 () -> factory(getPet, OutputTypeResolver.class).getOutputType(new DefaultMetadataContext(null), "id"));
  }

  @Test
  void connectionProvidersConnectTestAndRelease() throws Exception {
    ConnectionProvider<Connection> provider = host.basic();
    Connection connection = provider.connect();
    assertTrue(provider.validate(connection).isValid());
    // A blank password does not stop connect. Validation then reports which parameter is blank.
    ConnectionProvider<Connection> blank = host.provider("basic", Map.of("username", "ann", "password", ""));
    assertEquals("Connection parameter 'password' is blank", blank.validate(blank.connect()).getMessage());
    provider.disconnect(connection);
    // After disconnect, the same connection no longer validates.
    assertFalse(provider.validate(connection).isValid());
    // A provider made by newInstance without any parameter values cannot connect.
    @SuppressWarnings("unchecked")
    ConnectionProvider<Connection> bare = factory(
        host.extension.getConfigurationModels().get(0).getConnectionProviders().get(0),
        org.mule.runtime.extension.api.runtime.connectivity.ConnectionProviderFactory.class).newInstance();
    assertThrows(ConnectionException.class, bare::connect);
  }

  @Test
  void providerWithoutConnectivityTestValidatesWithoutAskingTheInterpreter() throws Exception {
    // The host's descriptor has no testConnection here. The same blank password that failed
    // validation above now validates, so no test request is made.
    ConnectionProvider<Connection> untested = new ConnectivityTestHost(m -> m.remove("testConnection"))
        .provider("basic", Map.of("username", "ann", "password", ""));
    assertTrue(untested.validate(untested.connect()).isValid());
  }

  @Test
  void errorsMapToDeclaredTypesStatusFamiliesOrAny() {
    // A declared 404 becomes a ConnectivityException of type NOT_FOUND. Its message puts the
    // description after "Error occurred:  ", with two spaces, and its error payload carries the
    // error kind as JSON.
    ModuleException notFound = failure("404", "no such pet", null);
    assertInstanceOf(ConnectivityException.class, notFound);
    assertEquals("NOT_FOUND", notFound.getType().getType());
    assertEquals("Error occurred:  no such pet", notFound.getMessage());
    assertEquals("{\"error\":\"404\"}", text(((ConnectivityException) notFound).getErrorMessage().getPayload().getValue()));
    // 503 and 401 map to their status families, SERVER_ERROR and CLIENT_ERROR.
    assertEquals("SERVER_ERROR", failure("503", null, null).getType().getType());
    assertEquals("CLIENT_ERROR", failure("401", null, null).getType().getType());
    // For __UNCHECKED, the type comes from the cause's kind, so a 404 cause gives NOT_FOUND.
    assertEquals("NOT_FOUND", failure("__UNCHECKED", null, "404").getType().getType());
    // Without a cause, 302 and __UNCHECKED match no type. They come back as
    // ConnectivityRuntimeException with the UNKNOWN message.
    for (String any : new String[] {"302", "__UNCHECKED"}) {
      Object error = host.execute(host.basic(), "getPet", new HashMap<>(Map.of("petId", 1, "errorKind", any)));
      assertInstanceOf(ConnectivityRuntimeException.class, error);
      assertEquals("Error occurred:  UNKNOWN", ((Throwable) error).getMessage());
    }
    // The same 401 on the oauth provider becomes AccessTokenExpiredException instead of a
    // CLIENT_ERROR.
    Object expired = host.execute(host.provider("oauth", Map.of("clientId", "app")), "getPet",
                                  new HashMap<>(Map.of("petId", 1, "errorKind", "401")));
    assertInstanceOf(AccessTokenExpiredException.class, expired);
  }

  /**
   * Runs getPet on the basic provider with the given error kind. Description and cause are added
   * only when given, and the result must be a ModuleException.
   */
  private ModuleException failure(String kind, String description, String cause) {
    Map<String, Object> parameters = new HashMap<>(Map.of("petId", 1, "errorKind", kind));
    if (description != null) {
      parameters.put("errorDescription", description);
    }
    if (cause != null) {
      parameters.put("causeKind", cause);
    }
    Object error = host.execute(host.basic(), "getPet", parameters);
    assertInstanceOf(ModuleException.class, error);
    return (ModuleException) error;
  }

  /**
   * Unwraps each typed value on a page to its string.
   */
  private static List<String> values(List<TypedValue<String>> page) {
    return page.stream().map(TypedValue::getValue).collect(toList());
  }
}
