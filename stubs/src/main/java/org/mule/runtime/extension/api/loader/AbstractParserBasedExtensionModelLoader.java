// Stand-in for the host's parser-based loader: asks the loader's factory for the root parser and walks
// the parsers (configurations, connection providers, operations, sources, parameters, errors, value
// providers, metadata resolvers) into an extension model. Run-time factories and resolvers the parsers
// hand out are kept on the models as RuntimeFactoryModelProperty. Components declared directly on the
// extension (outside a configuration) are not walked by this stand-in.
package org.mule.runtime.extension.api.loader;

import static org.mule.runtime.extension.api.loader.ParserBasedModels.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ExclusiveParametersModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.mule.runtime.extension.api.loader.parser.ComponentModelParser;
import org.mule.runtime.extension.api.loader.parser.ConfigurationModelParser;
import org.mule.runtime.extension.api.loader.parser.ConnectionProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.ErrorModelParser;
import org.mule.runtime.extension.api.loader.parser.ExtensionModelParser;
import org.mule.runtime.extension.api.loader.parser.ExtensionModelParserFactory;
import org.mule.runtime.extension.api.loader.parser.OperationModelParser;
import org.mule.runtime.extension.api.loader.parser.OutputModelParser;
import org.mule.runtime.extension.api.loader.parser.ParameterGroupModelParser;
import org.mule.runtime.extension.api.loader.parser.ParameterModelParser;
import org.mule.runtime.extension.api.loader.parser.SourceModelParser;
import org.mule.runtime.extension.api.loader.parser.StereotypeModelFactory;
import org.mule.runtime.extension.api.loader.parser.ValueProviderFactory;
import org.mule.runtime.extension.api.loader.parser.ValueProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.metadata.InputResolverModelParser;
import org.mule.runtime.extension.api.runtime.connectivity.ConnectionProviderFactory;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutorFactory;
import org.mule.runtime.extension.api.runtime.source.SdkSourceFactory;
import org.mule.runtime.extension.api.property.RuntimeFactoryModelProperty;

public abstract class AbstractParserBasedExtensionModelLoader extends ExtensionModelLoader {

  private static final StereotypeModelFactory STEREOTYPES = new StereotypeModelFactory() {};

  protected abstract ExtensionModelParserFactory getExtensionModelParserFactory(ExtensionLoadingContext context);

  @Override
  protected ExtensionModel declareExtension(ExtensionLoadingContext context) {
    ExtensionModelParser parser = getExtensionModelParserFactory(context).createParser(context);
    Walk walk = new Walk();
    List<ConfigurationModel> configurations =
        parser.getConfigurationParsers().stream().map(walk::configuration).collect(Collectors.toList());
    parser.getErrorModelParsers().forEach(walk::error);
    XmlDslModel xml = parser.getXmlDslConfiguration().map(x -> new XmlDslModel(x.getPrefix(), x.getNamespace()))
        .orElse(new XmlDslModel(parser.getName(), parser.getNamespace()));
    // In this stub the extension description is always empty. The host loader takes it from the
    // parser's getDescription().
    return model(ExtensionModel.class, "getName", parser.getName(), "getDescription", "",
                 "getModelProperties", new LinkedHashSet<>(parser.getAdditionalModelProperties()),
                 "getVendor", parser.getVendor(), "getCategory", parser.getCategory(), "getXmlDslModel", xml,
                 "getConfigurationModels", configurations, "getErrorModels", new LinkedHashSet<>(walk.errors.values()),
                 "getSupportedJavaVersions", parser.getSupportedJavaVersions());
  }

  private static final class Walk {

    private final Map<String, ErrorModel> errors = new HashMap<>();

    ConfigurationModel configuration(ConfigurationModelParser parser) {
      return model(ConfigurationModel.class, "getName", parser.getName(), "getDescription", parser.getDescription(),
                   "getModelProperties", new LinkedHashSet<>(parser.getAdditionalModelProperties()),
                   "getDisplayModel", parser.getDisplayModel(),
                   "getParameterGroupModels", groups(parser.getParameterGroupParsers(), Collections.emptyList()),
                   "getOperationModels", parser.getOperationParsers().stream().map(this::operation).collect(Collectors.toList()),
                   "getSourceModels", parser.getSourceParsers().stream().map(this::source).collect(Collectors.toList()),
                   "getConnectionProviders",
                   parser.getConnectionProviderParsers().stream().map(this::connectionProvider).collect(Collectors.toList()));
    }

    ConnectionProviderModel connectionProvider(ConnectionProviderModelParser parser) {
      Set<ModelProperty> properties = new LinkedHashSet<>(parser.getAdditionalModelProperties());
      parser.getOAuthModelProperty().ifPresent(properties::add);
      parser.getConnectionProviderFactory()
          .ifPresent(f -> properties.add(new RuntimeFactoryModelProperty<>(ConnectionProviderFactory.class, f)));
      return model(ConnectionProviderModel.class, "getName", parser.getName(), "getDescription", parser.getDescription(),
                   "getModelProperties", properties, "getDisplayModel", parser.getDisplayModel(),
                   "getParameterGroupModels", groups(parser.getParameterGroupModelParsers(), Collections.emptyList()),
                   "getConnectionManagementType", parser.getConnectionManagementType(),
                   "supportsConnectivityTesting", parser.supportsConnectivityTesting());
    }

    OperationModel operation(OperationModelParser parser) {
      Set<ModelProperty> properties = componentProperties(parser);
      parser.getExecutor()
          .ifPresent(f -> properties.add(new RuntimeFactoryModelProperty<>(CompletableComponentExecutorFactory.class, f)));
      return model(OperationModel.class, component(parser, properties,
                                                   groups(parser.getParameterGroupModelParsers(),
                                                          parser.getInputResolverModelParsers()),
                                                   "isBlocking", parser.isBlocking(), "isAutoPaging", parser.isAutoPaging()));
    }

    SourceModel source(SourceModelParser parser) {
      Set<ModelProperty> properties = componentProperties(parser);
      parser.getSourceFactory().ifPresent(f -> properties.add(new RuntimeFactoryModelProperty<>(SdkSourceFactory.class, f)));
      return model(SourceModel.class, component(parser, properties,
                                                groups(parser.getParameterGroupModelParsers(), Collections.emptyList()),
                                                "isPolling", parser.isPolling(), "emitsResponse", parser.emitsResponse()));
    }

    /** The members operations and sources share, followed by their own. */
    private Object[] component(ComponentModelParser parser, Set<ModelProperty> properties, List<ParameterGroupModel> groups,
                               Object... own) {
      boolean resolved = parser.getOutputResolverModelParser().filter(r -> r.hasOutputResolver()).isPresent();
      Object[] shared = {"getName", parser.getName(), "getDescription", parser.getDescription(),
          "getModelProperties", properties, "getDisplayModel", parser.getDisplayModel(), "getParameterGroupModels", groups,
          "getOutput", output(parser.getOutputType(), resolved),
          "getOutputAttributes", output(parser.getAttributesOutputType(), false),
          "getErrorModels",
          parser.getErrorModelParsers().stream().map(this::error).collect(Collectors.toCollection(LinkedHashSet::new)),
          "supportsStreaming", parser.supportsStreaming()};
      return Stream.concat(Arrays.stream(shared), Arrays.stream(own)).toArray();
    }

    private Set<ModelProperty> componentProperties(ComponentModelParser parser) {
      Set<ModelProperty> properties = new LinkedHashSet<>(parser.getAdditionalModelProperties());
      parser.getOutputResolverModelParser().filter(r -> r.hasOutputResolver())
          .ifPresent(r -> properties.add(new RuntimeFactoryModelProperty<>(OutputTypeResolver.class, r.getOutputResolver())));
      parser.getMetadataKeyModelParser()
          .ifPresent(k -> properties.add(new RuntimeFactoryModelProperty<>(TypeKeysResolver.class, k.getKeyResolver())));
      return properties;
    }

    private static OutputModel output(OutputModelParser parser, boolean resolved) {
      return model(OutputModel.class, "getType", parser.getType(), "hasDynamicType", parser.hasDynamicType() || resolved);
    }

    ErrorModel error(ErrorModelParser parser) {
      String key = parser.getNamespace() + ":" + parser.getType();
      ErrorModel known = errors.get(key);
      if (known == null) {
        Optional<ErrorModel> parent = parser.getParent().map(this::error);
        known = model(ErrorModel.class, "getType", parser.getType(), "getNamespace", parser.getNamespace(),
                      "getParent", parent, "toString", key + parent.map(p -> " < " + p).orElse(""));
        errors.put(key, known);
      }
      return known;
    }

    private List<ParameterGroupModel> groups(List<ParameterGroupModelParser> parsers,
                                             List<InputResolverModelParser> componentInputResolvers) {
      List<ParameterGroupModel> groups = new ArrayList<>();
      for (ParameterGroupModelParser group : parsers) {
        List<ParameterModel> parameters = new ArrayList<>();
        for (ParameterModelParser parameter : group.getParameterParsers()) {
          parameters.add(parameter(parameter, componentInputResolvers));
        }
        List<ExclusiveParametersModel> exclusive = group.getExclusiveOptionals()
            .map(d -> Collections.singletonList(model(ExclusiveParametersModel.class,
                                                      "getExclusiveParameterNames", d.getExclusiveOptionals(),
                                                      "isOneRequired", d.isOneRequired())))
            .orElse(Collections.emptyList());
        Function<String, Optional<ParameterModel>> byName =
            name -> parameters.stream().filter(p -> p.getName().equals(name)).findFirst();
        groups.add(model(ParameterGroupModel.class, "getName", group.getName(), "getDescription", group.getDescription(),
                         "getModelProperties", new LinkedHashSet<>(group.getAdditionalModelProperties()),
                         "getDisplayModel", group.getDisplayModel(), "getLayoutModel", group.getLayoutModel(),
                         "getParameterModels", parameters, "getExclusiveParametersModels", exclusive,
                         "getParameter", byName, "isShowInDsl", group.showsInDsl()));
      }
      return groups;
    }

    private ParameterModel parameter(ParameterModelParser parser, List<InputResolverModelParser> componentInputResolvers) {
      Set<ModelProperty> properties = new LinkedHashSet<>(parser.getAdditionalModelProperties());
      Optional<ValueProviderModelParser> valueProvider = parser.getValueProviderModelParser();
      valueProvider.ifPresent(v -> properties.add(new RuntimeFactoryModelProperty<>(ValueProviderFactory.class,
                                                                                   v.getValueProviderFactory())));
      Optional<InputResolverModelParser> inputResolver = parser.getInputResolverModelParser();
      if (!inputResolver.isPresent()) {
        inputResolver = componentInputResolvers.stream().filter(r -> r.getParameterName().equals(parser.getName())).findFirst();
      }
      inputResolver.ifPresent(r -> properties.add(new RuntimeFactoryModelProperty<>(InputTypeResolver.class, r.getInputResolver())));
      // In this stub, getFieldValueProviderModels is always an empty list, so value providers
      // declared on a parameter's fields are dropped. The host loader builds models for them.
      return model(ParameterModel.class, "getName", parser.getName(), "getDescription", parser.getDescription(),
                   "getModelProperties", properties, "getDisplayModel", parser.getDisplayModel(),
                   "getType", parser.getType(), "hasDynamicType", inputResolver.isPresent(),
                   "isRequired", parser.isRequired(), "isOverrideFromConfig", parser.isConfigOverride(),
                   "getExpressionSupport", parser.getExpressionSupport(), "getDefaultValue", parser.getDefaultValue(),
                   "getDslConfiguration", parser.getDslConfiguration().orElse(ParameterDslConfiguration.getDefaultInstance()),
                   "getRole", parser.getRole(), "getLayoutModel", parser.getLayoutModel(),
                   "getDeprecationModel", parser.getDeprecationModel(), "isDeprecated", parser.getDeprecationModel().isPresent(),
                   "getAllowedStereotypes", parser.getAllowedStereotypes(STEREOTYPES),
                   "getValueProviderModel", valueProvider.map(v -> model(ValueProviderModel.class, "getProviderId", v.getId(),
                                                                         "isOpen", v.isOpen(),
                                                                         "requiresConfiguration", v.requiresConfiguration(),
                                                                         "requiresConnection", v.requiresConnection())),
                   "getFieldValueProviderModels", Collections.emptyList(), "isComponentId", parser.isComponentId(),
                   "getSemanticTerms", parser.getSemanticTerms());
    }
  }
}
