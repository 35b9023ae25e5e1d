/*
 * Drives a loaded connector through its runtime factories, as a host would. A SimpleRegistry
 * injects the connector's dependencies. The factories come through RuntimeFactoryModelProperty:
 * ConnectionProviderFactory for providers, CompletableComponentExecutorFactory for operation
 * executors, SdkSourceFactory for the source, ValueProviderFactory for values, and the input and
 * output type resolvers. main runs the steps in a fixed order because D3-D7 share one connection
 * from the first non-OAuth provider and one configuration instance built on it; that connection is
 * disconnected only at the end. Every parameter map comes from values, so each step fills only
 * parameters the model declares.
 */
package examples.connectivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.garletia.connectivity.mule.api.ComputingConnectivityService;

import org.mule.metadata.api.model.NumberType;
import org.mule.metadata.api.model.StringType;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.DefaultMetadataContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.parameterization.DefaultComponentParameterization;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.core.api.el.DefaultExpressionLanguage;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.extension.api.connectivity.oauth.OAuthModelProperty;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.loader.parser.DefaultValueProviderFactoryContext;
import org.mule.runtime.extension.api.loader.parser.ValueProviderFactory;
import org.mule.runtime.extension.api.property.RuntimeFactoryModelProperty;
import org.mule.runtime.extension.api.runtime.config.DefaultConfigurationInstance;
import org.mule.runtime.extension.api.runtime.connectivity.ConnectionProviderFactory;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutor;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutorFactory;
import org.mule.runtime.extension.api.runtime.operation.DefaultExecutionContext;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.DefaultPollContext;
import org.mule.runtime.extension.api.runtime.source.DefaultSourceFactoryContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SdkSourceFactory;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.runtime.extension.ic.internal.error.ConnectivityError;
import org.mule.runtime.extension.ic.internal.runtime.connection.BaseConnectivityConnectionProvider;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;
import org.mule.runtime.extension.ic.internal.runtime.interpreter.ModelInterpreterProvider;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;

/**
 * Plays the host's part at run time for the connector loaded by {@link ConnectivityModelExample} (jobs D3-D9): takes each
 * part by its role in the extension model, connects, tests connectivity, runs the plain and the paged operation, polls
 * the source twice, resolves the value provider and the input and output metadata, and shows declared errors mapped from
 * status codes. It gives values only to the parameters the model declares; a part the model lacks is skipped with a line.
 */
public class ConnectivityRunExample {

  /** The parameter through which the interpreter stand-in fails with the kind it names. */
  private static final String ERROR_KIND = "errorKind";
  /** Values for parameters of these names; any other parameter the run fills gets a value of its type. */
  private static final Map<String, Object> VALUES = Map.of("username", "ann", "password", "s3cret", "shop", "north");

  /**
   * Only the first configuration is used; get(0) throws IndexOutOfBoundsException when the model
   * has none.
   */
  public static void main(String[] args) throws Exception {
    ExtensionModel extension = ConnectivityModelExample.load(args.length > 0 ? args[0] : ConnectivityModelExample.SAMPLE_MODEL);
    ConfigurationModel config = extension.getConfigurationModels().get(0);
    // Operations followed by sources form the candidates searched in D6 and D7.
    List<ComponentModel> components = new ArrayList<>(config.getOperationModels());
    components.addAll(config.getSourceModels());

    // The host's registry: the interpreter and the expression language, injected where the extension asks.
    SimpleRegistry injector = new SimpleRegistry();
    // The interpreter provider is injected before it is registered, once the two objects above are
    // already in the registry.
    injector.registerObject("connectivityService", new ComputingConnectivityService());
    injector.registerObject("expressionLanguage", new DefaultExpressionLanguage());
    injector.registerObject("modelInterpreterProvider", injector.inject(new ModelInterpreterProvider()));

    // D8: each connection provider without OAuth and its connectivity test, also with its last text value blank;
    // the first one serves the rest of the run
    List<ConnectionProviderModel> providers = config.getConnectionProviders().stream().filter(p -> !isOAuth(p)).toList();
    // Returning here skips every later step, since all of them need the connection made from one
    // of these providers.
    if (providers.isEmpty()) {
      System.out.println("D3-D9 skipped: the model has no connection provider without OAuth");
      return;
    }
    for (ConnectionProviderModel model : providers) {
      // With all=true, optional parameters that values can fill are included too, not just
      // required ones.
      Map<String, Object> values = values(model, true);
      ConnectionProvider<Connection> tested = provider(injector, model, values);
      Connection testedConnection = tested.connect();
      // The label shows the first value in the map, in the model's parameter order.
      System.out.println("D8 connectivity test (" + model.getName()
          + values.values().stream().findFirst().map(v -> ", " + v).orElse("") + "): " + tested.validate(testedConnection));
      tested.disconnect(testedConnection);
      // reduce((a, b) -> b) keeps the last key whose value is a String; for parameters username,
      // password and shop in that order, it picks shop.
      String last = values.keySet().stream().filter(n -> values.get(n) instanceof String).reduce((a, b) -> b).orElse(null);
      if (last != null) {
        Map<String, Object> blankValues = new LinkedHashMap<>(values);
        // The copy keeps every other value, so only this parameter differs between the two
        // connectivity tests.
        blankValues.put(last, " ");
        ConnectionProvider<Connection> blank = provider(injector, model, blankValues);
        Connection blankConnection = blank.connect();
        System.out.println("D8 connectivity test (" + model.getName() + ", blank " + last + "): "
            + blank.validate(blankConnection));
        blank.disconnect(blankConnection);
      }
    }
    // A new provider is built here because the ones tested above were disconnected.
    ConnectionProvider<Connection> provider = provider(injector, providers.get(0), values(providers.get(0), true));
    Connection connection = provider.connect();
    // The name "config" matches the config-ref value that the plain operation is given below.
    DefaultConfigurationInstance configuration = new DefaultConfigurationInstance("config", null, provider);

    // D3: the plain operation with its required parameters; one with dynamic metadata arrives as a stream and is read
    // as JSON by the expression language
    OperationModel plain = first(config.getOperationModels(), o -> !o.isAutoPaging());
    // first returns null when no model matches, and each step uses that null to decide whether to
    // skip.
    if (plain == null) {
      System.out.println("D3 skipped: the model has no operation without paging");
    } else {
      // Only required parameters are filled here (all=false); parameters with input metadata are
      // then overwritten below.
      Map<String, Object> parameters = values(plain, false);
      for (ParameterModel parameter : plain.getAllParameterModels()) {
        // Each such parameter gets its own new stream, replacing any sample string that values
        // gave it.
        if (RuntimeFactoryModelProperty.find(parameter, InputTypeResolver.class).isPresent()) {
          parameters.put(parameter.getName(),
                         new ByteArrayInputStream("{\"color\": \"brown\"}".getBytes(StandardCharsets.UTF_8)));
        }
      }
      // config-ref ties this execution to the configuration instance named "config".
      parameters.put("config-ref", "config");
      // The cast assumes success: a reported error is returned in place of a Result, and the cast
      // then throws ClassCastException.
      Result<?, ?> result = (Result<?, ?>) execute(injector, extension, configuration, plain, parameters);
      // text reads a stream output fully as UTF-8, which consumes it; any other output goes
      // through String.valueOf.
      System.out.println("D3 " + plain.getName() + ": " + text(result.getOutput()) + " " + result.getMediaType().orElse(null)
          + " " + result.getAttributes().orElse(null));
    }

    // D4: the paged operation
    OperationModel paged = first(config.getOperationModels(), OperationModel::isAutoPaging);
    if (paged == null) {
      System.out.println("D4 skipped: the model has no paged operation");
    } else {
      @SuppressWarnings("unchecked")
      PagingProvider<Connection, TypedValue<String>> pages = (PagingProvider<Connection, TypedValue<String>>) execute(
          injector, extension, configuration, paged, values(paged, false));
      // Pages are fetched on the shared connection until an empty page comes back, and only that
      // empty page stops the loop.
      for (List<TypedValue<String>> page = pages.getPage(connection); !page.isEmpty(); page = pages.getPage(connection)) {
        System.out.println("D4 " + paged.getName() + " page: " + page.stream().map(TypedValue::getValue).toList());
      }
      // The paging provider is closed on the same shared connection it read from.
      pages.close(connection);
    }

    // D5: the polling source, twice; the second poll starts from the watermark the first one left
    SourceModel sourceModel = config.getSourceModels().stream().findFirst().orElse(null);
    if (sourceModel == null) {
      System.out.println("D5 skipped: the model has no source");
    } else {
      // The source is created with the shared provider and only the required parameter values; the
      // unchecked cast assumes the factory builds a PollingSource.
      PollingSource<Object, Object> source = (PollingSource<Object, Object>) RuntimeFactoryModelProperty
          .find(sourceModel, SdkSourceFactory.class).orElseThrow()
          .createMessageSource(new DefaultSourceFactoryContext(provider, new DefaultComponentParameterization<>(
              sourceModel, values(sourceModel, false))));
      // onStart runs once before both polls, and onStop runs once after them.
      source.onStart();
      // One context spans both polls; accepted results and the watermark are read after each
      // endPoll.
      DefaultPollContext<Object, Object> pollContext = new DefaultPollContext<>();
      for (int poll = 1; poll <= 2; poll++) {
        pollContext.beginPoll();
        source.poll(pollContext);
        pollContext.endPoll();
        System.out.println("D5 poll " + poll + ": " + pollContext.getAccepted().stream().map(r -> text(r.getOutput())).toList()
            + ", watermark " + pollContext.getWatermark().orElse(null));
      }
      source.onStop();
    }

    // D6: the value provider of a parameter, for the values given to its component's parameters
    ComponentModel valued = first(components, c -> valued(c) != null);
    if (valued == null) {
      System.out.println("D6 skipped: the model has no parameter with a value provider");
    } else {
      ParameterModel parameter = valued(valued);
      // The factory context gets a supplier of the shared connection and every fillable parameter
      // value of the component, optional ones included.
      Set<Value> values = RuntimeFactoryModelProperty.find(parameter, ValueProviderFactory.class).orElseThrow()
          .create(new DefaultValueProviderFactoryContext(() -> connection,
                                                         new DefaultComponentParameterization<>(valued, values(valued, true))))
          .resolve();
      // Values are sorted by toString, so the printed order does not follow the Set's iteration
      // order.
      System.out.println("D6 values of " + parameter.getName() + ": " + values.stream().map(Value::toString).sorted().toList());
    }

    // D7: input metadata of a parameter and output metadata of a component, for a metadata key
    DefaultMetadataContext metadataContext = new DefaultMetadataContext(connection);
    // This is the first parameter, across operations and then sources, that carries an
    // InputTypeResolver.
    ParameterModel dynamic = components.stream().flatMap(c -> c.getAllParameterModels().stream())
        .filter(p -> RuntimeFactoryModelProperty.find(p, InputTypeResolver.class).isPresent()).findFirst().orElse(null);
    ComponentModel resolved = first(components, c -> RuntimeFactoryModelProperty.find(c, OutputTypeResolver.class).isPresent());
    // The key string is passed unchanged as the metadata key to the resolver.
    @SuppressWarnings("unchecked")
    String input = dynamic == null ? "no parameter has input metadata"
        : "input metadata of " + dynamic.getName() + ": " + RuntimeFactoryModelProperty.find(dynamic, InputTypeResolver.class)
            .orElseThrow().getInputMetadata(metadataContext, "color,size");
    @SuppressWarnings("unchecked")
    String output = resolved == null ? "no component has output metadata"
        : "output metadata of " + resolved.getName() + ": " + RuntimeFactoryModelProperty.find(resolved, OutputTypeResolver.class)
            .orElseThrow().getOutputType(metadataContext, "id,name,age");
    System.out.println("D7 " + input + ", " + output);

    // D9: errors mapped from the kinds the interpreter reports: those the plain operation declares, then an undeclared
    // server error, a redirect and an unchecked error; then an expired token on an OAuth connection
    if (plain == null || first(plain.getAllParameterModels(), p -> p.getName().equals(ERROR_KIND)) == null) {
      System.out.println("D9 skipped: the model has no plain operation with a parameter " + ERROR_KIND);
    } else {
      List<String> kinds = new ArrayList<>();
      for (ErrorModel error : plain.getErrorModels()) {
        // Only declared error types that ConnectivityError.fromString does not recognise become
        // kinds. A type equal to an HttpStatus constant name becomes its status code, so NOT_FOUND
        // becomes 404; any other type is passed as it is.
        if (ConnectivityError.fromString(error.getType()) == null) {
          kinds.add(Arrays.stream(HttpStatus.values()).filter(s -> s.name().equals(error.getType())).findFirst()
              .map(s -> String.valueOf(s.getStatusCode())).orElse(error.getType()));
        }
      }
      kinds.addAll(List.of("503", "302", "__UNCHECKED"));
      for (String kind : kinds) {
        // A fresh map is built for each kind, so each run carries only its own errorKind.
        Map<String, Object> failing = values(plain, false);
        failing.put(ERROR_KIND, kind);
        // Each failing run returns its error as the result, and describe expects it to be a
        // Throwable.
        Object error = execute(injector, extension, configuration, plain, failing);
        System.out.println("D9 kind " + kind + " -> " + describe((Throwable) error));
      }
      // The OAuth provider is looked up separately, because the providers list above excluded
      // OAuth providers.
      ConnectionProviderModel oauthModel = first(config.getConnectionProviders(), ConnectivityRunExample::isOAuth);
      if (oauthModel == null) {
        System.out.println("D9 kind 401 on OAuth skipped: the model has no OAuth connection provider");
      } else {
        // This provider is not connected here; it only backs its own configuration instance named
        // oauth-config.
        ConnectionProvider<Connection> oauth = provider(injector, oauthModel, values(oauthModel, true));
        Map<String, Object> failing = values(plain, false);
        failing.put(ERROR_KIND, "401");
        Object expired =
            execute(injector, extension, new DefaultConfigurationInstance("oauth-config", null, oauth), plain, failing);
        System.out.println("D9 kind 401 on OAuth -> " + describe((Throwable) expired));
      }
    }
    // The shared connection stays open through D3-D9 and is closed only here, last.
    provider.disconnect(connection);
  }

  @SuppressWarnings("unchecked")
  private static ConnectionProvider<Connection> provider(SimpleRegistry injector, ConnectionProviderModel model,
                                                        Map<String, Object> values) {
    // orElseThrow throws NoSuchElementException when the model carries no
    // ConnectionProviderFactory.
    ConnectionProvider<Connection> provider = (ConnectionProvider<Connection>) RuntimeFactoryModelProperty
        .find(model, ConnectionProviderFactory.class).orElseThrow().newInstance();
    // Injection happens before the parameters are set. The cast throws ClassCastException for any
    // provider that is not a BaseConnectivityConnectionProvider.
    injector.inject(provider);
    ((BaseConnectivityConnectionProvider) provider).setParameters(values);
    return provider;
  }

  /** Runs an operation and returns what it completed with, or the error it reported. */
  @SuppressWarnings("unchecked")
  private static Object execute(SimpleRegistry injector, ExtensionModel extension, DefaultConfigurationInstance configuration,
                                OperationModel operation, Map<String, Object> parameters) {
    // A new executor is created for each call from the parameter map, and it is injected from the
    // registry before it runs.
    CompletableComponentExecutor<OperationModel> executor = injector.inject(
        ((CompletableComponentExecutorFactory<OperationModel>) RuntimeFactoryModelProperty
            .find(operation, CompletableComponentExecutorFactory.class).orElseThrow()).createExecutor(operation, parameters));
    return new DefaultExecutionContext<>(extension, configuration, operation, parameters).runWith(executor);
  }

  private static String describe(Throwable error) {
    // Only a ModuleException supplies an error type, and other errors show "-". The payload is
    // appended only for an ErrorMessageAwareException.
    String type = error instanceof ModuleException ? ((ModuleException) error).getType().getType() : "-";
    String payload = error instanceof ErrorMessageAwareException
        ? " payload " + text(((ErrorMessageAwareException) error).getErrorMessage().getPayload().getValue())
        : "";
    return error.getClass().getSimpleName() + " type " + type + ": " + error.getMessage() + payload;
  }

  /**
   * This returns null rather than an Optional, and every caller checks for null.
   */
  private static <M> M first(List<M> models, Predicate<M> role) {
    return models.stream().filter(role).findFirst().orElse(null);
  }

  private static boolean isOAuth(ConnectionProviderModel provider) {
    // The presence of an OAuthModelProperty is the only thing that marks a provider as OAuth.
    return provider.getModelProperty(OAuthModelProperty.class).isPresent();
  }

  /** The component's parameter with a value provider, or null. */
  private static ParameterModel valued(ComponentModel component) {
    return first(component.getAllParameterModels(), p -> p.getValueProviderModel().isPresent());
  }

  /**
   * Values for a model's parameters, in their order: for every parameter the run can fill, or for the required ones
   * only; never for {@link #ERROR_KIND}.
   */
  private static Map<String, Object> values(ParameterizedModel model, boolean all) {
    // LinkedHashMap keeps the model's parameter order, which D8's first-value label and its
    // last-string choice depend on.
    Map<String, Object> values = new LinkedHashMap<>();
    for (ParameterModel parameter : model.getAllParameterModels()) {
      // Names in VALUES take precedence; otherwise a string type gets "sample", a number type gets
      // 7, and any other type gets null and is left out. For example, an optional number parameter
      // limit is skipped when all is false and gets 7 when all is true.
      Object value = VALUES.getOrDefault(parameter.getName(), parameter.getType() instanceof StringType ? "sample"
          : parameter.getType() instanceof NumberType ? 7 : null);
      if (value != null && (all || parameter.isRequired()) && !parameter.getName().equals(ERROR_KIND)) {
        values.put(parameter.getName(), value);
      }
    }
    return values;
  }

  private static String text(Object value) {
    // Reading consumes the stream, so a stream value can be shown only once.
    if (value instanceof InputStream) {
      try {
        return new String(((InputStream) value).readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        // The IOException is rethrown unchecked, which ends the run.
        throw new IllegalStateException(e);
      }
    }
    return String.valueOf(value);
  }
}
