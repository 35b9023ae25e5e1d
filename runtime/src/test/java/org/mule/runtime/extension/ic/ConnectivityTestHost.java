/*
 * Builds a Mule extension model from an embedded JSON connector description and lets tests run its
 * connection providers and operations the way the host would. The constructor parses MODEL with
 * Jackson, lets the caller edit the resulting map, writes it to a temporary file and hands that
 * path to the ServiceLoader-found loader whose id is "interpreted-connectivity". One
 * SimpleRegistry then acts as the injector for the interpreter provider, for each connection
 * provider made by provider and for each operation executor made by execute, so all of them draw
 * on the same registered connectivity service and expression language. The lookup helpers find
 * models by name and throw when nothing matches.
 */
package org.mule.runtime.extension.ic;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.connectivity.mule.api.ComputingConnectivityService;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.core.api.el.DefaultExpressionLanguage;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.ExtensionModelLoader;
import org.mule.runtime.extension.api.loader.ExtensionModelLoaderProvider;
import org.mule.runtime.extension.api.property.RuntimeFactoryModelProperty;
import org.mule.runtime.extension.api.runtime.config.DefaultConfigurationInstance;
import org.mule.runtime.extension.api.runtime.connectivity.ConnectionProviderFactory;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutor;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutorFactory;
import org.mule.runtime.extension.api.runtime.operation.DefaultExecutionContext;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.extension.ic.internal.runtime.connection.BaseConnectivityConnectionProvider;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;
import org.mule.runtime.extension.ic.internal.runtime.interpreter.ModelInterpreterProvider;

/**
 * Plays the host for the connectivity tests: loads a connector model through ServiceLoader and wires providers and
 * executors the way the host would (injection of the interpreter and the expression language).
 */
class ConnectivityTestHost {

  static final String MODEL = """
      {"name": "PetStore", "displayName": "Pet Store", "version": "1.0.0", "description": "Pets", "vendor": "V",
       "category": "premium", "testConnection": {"modelReference": "test:ping"},
       "catalog": {
         "Pet": {"type": "object", "fields": [{"name": "id", "type": "number", "required": true},
                                             {"name": "owner", "type": "@ref:Owner"}]},
         "Owner": {"type": "object", "fields": [{"name": "pets", "type": {"type": "array", "items": "@ref:Pet"}}]}},
       "connections": [
         {"name": "basic", "modelReference": "connection:basic", "authenticationType": {"type": "basic"},
          "inputType": {"type": "object", "fields": [{"name": "username", "type": "string", "required": true},
                                                    {"name": "password", "type": "string", "required": true}]}},
         {"name": "oauth", "modelReference": "connection:oauth",
          "authenticationType": {"type": "oauth2", "subType": "clientCredentials", "tokenUrl": "https://t.invalid/token",
                                 "refreshUrl": "https://t.invalid/refresh", "scopes": ["a", "b"]},
          "inputType": {"type": "object", "fields": [{"name": "clientId", "type": "string"}, {"name": "accessToken", "type": "string"}]}}],
       "operations": [
         {"name": "getPet", "displayName": "Get pet", "modelReference": "op:getPet", "isPaginated": false,
          "inputType": {"type": "object", "fields": [{"name": "petId", "type": "number", "required": true},
              {"name": "shop", "type": "string"}, {"name": "category", "type": "string"}, {"name": "details", "type": "any"},
              {"name": "errorKind", "type": "string"}, {"name": "errorDescription", "type": "string"},
              {"name": "causeKind", "type": "string"}]},
          "outputType": {"type": "@ref:Pet"}, "errorOutputType": {"type": "any"},
          "errorModelList": [{"kind": "404", "errorType": {"type": "any"}}, {"kind": "RATE_LIMITED", "errorType": {"type": "any"}}],
          "inputResolvedProviders": {
            "category": {"valueProviderReference": {"name": "categories", "arguments": [
              {"parameterSelector": {"relative": false, "path": ["shop"]}, "inputSelector": {"relative": false, "path": ["shop"]}}]}},
            "details": {"metadataProviderReference": {"name": "metadata:details", "arguments": [
              {"parameterSelector": {"relative": false, "path": ["fields"]}, "inputSelector": {"relative": false, "path": ["category"]}}]}}},
          "outputResolvedProviders": {
            "": {"metadataProviderReference": {"name": "metadata:pet", "arguments": [
              {"parameterSelector": {"relative": false, "path": ["fields"]}, "inputSelector": {"relative": false, "path": ["category"]}}]}}}},
         {"name": "listPets", "displayName": "List pets", "modelReference": "op:listPets", "isPaginated": true,
          "inputType": {"type": "object", "fields": [{"name": "total", "type": "number"}, {"name": "filter", "type": "any"}]},
          "outputType": {"type": "@ref:Pet"}, "errorOutputType": {"type": "any"}}],
       "sources": [
         {"name": "newPets", "displayName": "On new pet", "modelReference": "trigger:newPets", "isPaginated": false,
          "inputType": {"type": "object", "fields": [{"name": "batch", "type": "number"}, {"name": "errorKind", "type": "string"}]},
          "outputType": {"type": "@ref:Pet"}, "errorOutputType": {"type": "any"}}],
       "valueProviders": [
         {"name": "categories", "modelReference": "values:categories", "isPaginated": true,
          "inputType": {"type": "object", "fields": [{"name": "shop", "type": "string", "required": true}]},
          "providedValueType": {"type": "string"}, "errorOutputType": {"type": "any"}, "displayPropertiesType": {"type": "void"}}]}
      """;

  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Injector shared by everything this host creates; the constructor registers its three objects
   * before any test injects into a provider or an executor.
   */
  final SimpleRegistry injector = new SimpleRegistry();
  final ExtensionModel extension;

  ConnectivityTestHost() {
    // No-op change, so the model is loaded exactly as MODEL reads.
    this(model -> {
    });
  }

  ConnectivityTestHost(Consumer<Map<String, Object>> change) {
    extension = load(change);
    // The model is loaded before the registry is filled, so a loading failure stops construction
    // before anything is registered.
    injector.registerObject("connectivityService", new ComputingConnectivityService());
    injector.registerObject("expressionLanguage", new DefaultExpressionLanguage());
    // The interpreter provider is injected only after the connectivity service and expression
    // language are registered, so they are there to be found. It is then registered itself, so
    // later injections into providers and executors can receive it.
    injector.registerObject("modelInterpreterProvider", injector.inject(new ModelInterpreterProvider()));
  }

  @SuppressWarnings("unchecked")
  static ExtensionModel load(Consumer<Map<String, Object>> change) {
    try {
      // Jackson parses a JSON object into a mutable map, so the change consumer can add, remove or
      // replace keys before the file is written.
      Map<String, Object> model = JSON.readValue(MODEL, Map.class);
      change.accept(model);
      // A fresh temporary file for each load keeps differently changed models apart; the file is
      // deleted when the JVM exits.
      Path file = Files.createTempFile("connector", ".json");
      file.toFile().deleteOnExit();
      Files.write(file, JSON.writeValueAsBytes(model));
      // Walks every provider on the classpath and returns the first loader with the
      // interpreted-connectivity id; modulePath points that loader at the temporary file.
      for (ExtensionModelLoaderProvider provider : ServiceLoader.load(ExtensionModelLoaderProvider.class)) {
        for (ExtensionModelLoader loader : provider.getExtensionModelLoaders()) {
          if (loader.getId().equals("interpreted-connectivity")) {
            return loader.loadExtensionModel(new ExtensionLoadingContext(ConnectivityTestHost.class.getClassLoader(),
                                                                         Map.of("modulePath", file.toString())));
          }
        }
      }
      // Reached only when no provider on the classpath offers that loader id.
      throw new AssertionError("No connectivity loader found");
    } catch (IOException e) {
      // Parse, temp-file and write failures are rethrown unchecked, so constructors and tests need
      // no throws clause.
      throw new UncheckedIOException(e);
    }
  }

  static <M extends ParameterizedModel> M named(List<M> models, String name) {
    // Exact, case-sensitive match on the first model with that name; a misspelled name throws
    // NoSuchElementException and fails the test.
    return models.stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
  }

  static ParameterModel parameter(ParameterizedModel model, String name) {
    // getAllParameterModels covers the parameters of every group, so a parameter is found whatever
    // group it sits in.
    return model.getAllParameterModels().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
  }

  static <T> T factory(org.mule.runtime.api.meta.model.EnrichableModel model, Class<T> kind) {
    // Returns the runtime factory of the given class attached to the model, and throws when the
    // model has none.
    return RuntimeFactoryModelProperty.find(model, kind).orElseThrow();
  }

  static <T extends ModelProperty> T property(ParameterizedModel model, Class<T> kind) {
    // Same lookup for any model property; throws when the model lacks it.
    return model.getModelProperty(kind).orElseThrow();
  }

  OperationModel operation(String name) {
    // Searches only the first configuration model, so operations of any further configuration are
    // not found.
    return named(extension.getConfigurationModels().get(0).getOperationModels(), name);
  }

  @SuppressWarnings("unchecked")
  ConnectionProvider<Connection> provider(String name, Map<String, Object> values) {
    // Each call creates a new provider from the named connection's factory, so parameters set for
    // one test never leak into another.
    ConnectionProvider<Connection> provider = factory(named(extension.getConfigurationModels().get(0).getConnectionProviders(),
                                                            name), ConnectionProviderFactory.class).newInstance();
    // The provider is injected from the registry before its parameter values are set.
    injector.inject(provider);
    ((BaseConnectivityConnectionProvider) provider).setParameters(values);
    return provider;
  }

  ConnectionProvider<Connection> basic() {
    // These values fill both required fields of the basic connection's input type.
    return provider("basic", Map.of("username", "ann", "password", "pw"));
  }

  /** Runs an operation on a configuration with the given provider; returns what it completed with or its error. */
  @SuppressWarnings("unchecked")
  Object execute(ConnectionProvider<Connection> provider, String operation, Map<String, Object> parameters) {
    OperationModel model = operation(operation);
    // The executor is created from the operation's own executor factory with the same parameters
    // as the context, then injected so it gets the interpreter and expression language.
    CompletableComponentExecutor<OperationModel> executor =
        injector.inject(factory(model, CompletableComponentExecutorFactory.class).createExecutor(model, parameters));
    // The configuration instance is named "config", has a null value and carries the given
    // provider, which supplies the connection.
    return new DefaultExecutionContext<>(extension, new DefaultConfigurationInstance("config", null, provider), model, parameters)
        .runWith(executor);
  }

  static String text(Object value) {
    try {
      // A stream is read to the end as UTF-8 and is used up, so each stream can be read only once.
      // Any other value goes through String.valueOf, so null yields "null".
      return value instanceof InputStream ? new String(((InputStream) value).readAllBytes(), StandardCharsets.UTF_8)
          : String.valueOf(value);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
