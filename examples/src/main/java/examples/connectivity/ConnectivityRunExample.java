package examples.connectivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.garletia.connectivity.mule.api.ComputingConnectivityService;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.ErrorMessageAwareException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.DefaultMetadataContext;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.parameterization.DefaultComponentParameterization;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.core.api.el.DefaultExpressionLanguage;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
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
import org.mule.runtime.extension.ic.internal.runtime.connection.BaseConnectivityConnectionProvider;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;
import org.mule.runtime.extension.ic.internal.runtime.interpreter.ModelInterpreterProvider;

/**
 * Plays the host's part at run time for the connector loaded by {@link ConnectivityModelExample} (jobs D3-D9): connects,
 * tests connectivity, runs the plain and the paged operation, polls the trigger twice, resolves the value provider and
 * the input and output metadata, and shows declared errors mapped from status codes.
 */
public class ConnectivityRunExample {

  public static void main(String[] args) throws Exception {
    ExtensionModel extension = ConnectivityModelExample.load(args.length > 0 ? args[0] : ConnectivityModelExample.SAMPLE_MODEL);
    ConfigurationModel config = extension.getConfigurationModels().get(0);

    // The host's registry: the interpreter and the expression language, injected where the extension asks.
    SimpleRegistry injector = new SimpleRegistry();
    injector.registerObject("connectivityService", new ComputingConnectivityService());
    injector.registerObject("expressionLanguage", new DefaultExpressionLanguage());
    injector.registerObject("modelInterpreterProvider", injector.inject(new ModelInterpreterProvider()));

    // D8: connection provider and connectivity test
    ConnectionProvider<Connection> provider = provider(injector, config, "basic", Map.of("username", "ann", "password", "s3cret"));
    Connection connection = provider.connect();
    System.out.println("D8 connectivity test (basic, ann): " + provider.validate(connection));
    ConnectionProvider<Connection> blank = provider(injector, config, "basic", Map.of("username", "ann", "password", " "));
    System.out.println("D8 connectivity test (basic, blank password): " + blank.validate(blank.connect()));
    DefaultConfigurationInstance configuration = new DefaultConfigurationInstance("config", null, provider);

    // D3: the plain operation; "details" arrives as a stream and is read as JSON by the expression language
    OperationModel getPet = find(config.getOperationModels(), "getPet");
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("petId", 7);
    parameters.put("details", new ByteArrayInputStream("{\"color\": \"brown\"}".getBytes(StandardCharsets.UTF_8)));
    parameters.put("config-ref", "config");
    Object plain = execute(injector, extension, configuration, getPet, parameters);
    Result<?, ?> result = (Result<?, ?>) plain;
    System.out.println("D3 getPet: " + text(result.getOutput()) + " " + result.getMediaType().orElse(null) + " "
        + result.getAttributes().orElse(null));

    // D4: the paged operation
    OperationModel listPets = find(config.getOperationModels(), "listPets");
    @SuppressWarnings("unchecked")
    PagingProvider<Connection, TypedValue<String>> pages = (PagingProvider<Connection, TypedValue<String>>) execute(
        injector, extension, configuration, listPets, Map.of("total", 5, "pageSize", 2));
    for (List<TypedValue<String>> page = pages.getPage(connection); !page.isEmpty(); page = pages.getPage(connection)) {
      System.out.println("D4 listPets page: " + page.stream().map(TypedValue::getValue).toList());
    }

    // D5: the polling source, twice; the second poll starts from the watermark the first one left
    SourceModel newPets = find(config.getSourceModels(), "newPets");
    PollingSource<Object, Object> source = (PollingSource<Object, Object>) RuntimeFactoryModelProperty
        .find(newPets, SdkSourceFactory.class).orElseThrow()
        .createMessageSource(new DefaultSourceFactoryContext(provider,
                                                             new DefaultComponentParameterization<>(newPets, Map.of("batch", 3))));
    source.onStart();
    DefaultPollContext<Object, Object> pollContext = new DefaultPollContext<>();
    for (int poll = 1; poll <= 2; poll++) {
      pollContext.beginPoll();
      source.poll(pollContext);
      pollContext.endPoll();
      System.out.println("D5 poll " + poll + ": " + pollContext.getAccepted().stream().map(r -> text(r.getOutput())).toList()
          + ", watermark " + pollContext.getWatermark().orElse(null));
    }
    source.onStop();

    // D6: the value provider of getPet's "category", for the shop chosen on the operation
    ParameterModel category = parameter(getPet, "category");
    Set<Value> values = RuntimeFactoryModelProperty.find(category, ValueProviderFactory.class).orElseThrow()
        .create(new DefaultValueProviderFactoryContext(() -> connection,
                                                       new DefaultComponentParameterization<>(getPet, Map.of("shop", "north"))))
        .resolve();
    System.out.println("D6 values of category: " + values.stream().map(Value::toString).sorted().toList());

    // D7: input metadata of "details" and output metadata of getPet, for a metadata key
    DefaultMetadataContext metadataContext = new DefaultMetadataContext(connection);
    @SuppressWarnings("unchecked")
    MetadataType input = RuntimeFactoryModelProperty.find(parameter(getPet, "details"), InputTypeResolver.class).orElseThrow()
        .getInputMetadata(metadataContext, "color,size");
    @SuppressWarnings("unchecked")
    MetadataType output = RuntimeFactoryModelProperty.find(getPet, OutputTypeResolver.class).orElseThrow()
        .getOutputType(metadataContext, "id,name,age");
    System.out.println("D7 input metadata of details: " + input + ", output metadata of getPet: " + output);

    // D9: errors mapped from the kinds the interpreter reports
    for (String kind : new String[] {"404", "RATE_LIMITED", "503", "302", "__UNCHECKED"}) {
      Map<String, Object> failing = new LinkedHashMap<>();
      failing.put("petId", 7);
      failing.put("errorKind", kind);
      Object error = execute(injector, extension, configuration, getPet, failing);
      System.out.println("D9 kind " + kind + " -> " + describe((Throwable) error));
    }
    ConnectionProvider<Connection> oauth =
        provider(injector, config, "oauth", Map.of("clientId", "app", "clientSecret", "s3cret"));
    Object expired = execute(injector, extension, new DefaultConfigurationInstance("oauth-config", null, oauth), getPet,
                             Map.of("petId", 7, "errorKind", "401"));
    System.out.println("D9 kind 401 on OAuth -> " + describe((Throwable) expired));
    provider.disconnect(connection);
  }

  @SuppressWarnings("unchecked")
  private static ConnectionProvider<Connection> provider(SimpleRegistry injector, ConfigurationModel config, String name,
                                                        Map<String, Object> values) {
    ConnectionProviderModel model = find(config.getConnectionProviders(), name);
    ConnectionProvider<Connection> provider = (ConnectionProvider<Connection>) RuntimeFactoryModelProperty
        .find(model, ConnectionProviderFactory.class).orElseThrow().newInstance();
    injector.inject(provider);
    ((BaseConnectivityConnectionProvider) provider).setParameters(values);
    return provider;
  }

  /** Runs an operation and returns what it completed with, or the error it reported. */
  @SuppressWarnings("unchecked")
  private static Object execute(SimpleRegistry injector, ExtensionModel extension, DefaultConfigurationInstance configuration,
                                OperationModel operation, Map<String, Object> parameters) {
    CompletableComponentExecutor<OperationModel> executor = injector.inject(
        ((CompletableComponentExecutorFactory<OperationModel>) RuntimeFactoryModelProperty
            .find(operation, CompletableComponentExecutorFactory.class).orElseThrow()).createExecutor(operation, parameters));
    Object[] outcome = new Object[1];
    executor.execute(new DefaultExecutionContext<>(extension, configuration, operation, parameters),
                     new CompletableComponentExecutor.ExecutorCallback() {

                       @Override
                       public void complete(Object value) {
                         outcome[0] = value;
                       }

                       @Override
                       public void error(Throwable e) {
                         outcome[0] = e;
                       }
                     });
    return outcome[0];
  }

  private static String describe(Throwable error) {
    String type = error instanceof ModuleException ? ((ModuleException) error).getType().getType() : "-";
    String payload = error instanceof ErrorMessageAwareException
        ? " payload " + text(((ErrorMessageAwareException) error).getErrorMessage().getPayload().getValue())
        : "";
    return error.getClass().getSimpleName() + " type " + type + ": " + error.getMessage() + payload;
  }

  private static <M extends org.mule.runtime.api.meta.model.parameter.ParameterizedModel> M find(List<M> models, String name) {
    return models.stream().filter(m -> m.getName().equals(name)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No " + name));
  }

  private static ParameterModel parameter(ComponentModel model, String name) {
    return model.getAllParameterModels().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
  }

  private static String text(Object value) {
    if (value instanceof InputStream) {
      try {
        return new String(((InputStream) value).readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return String.valueOf(value);
  }
}
