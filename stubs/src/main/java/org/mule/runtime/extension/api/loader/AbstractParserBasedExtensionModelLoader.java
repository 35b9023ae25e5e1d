// Stand-in for the host's parser-based loader: asks the loader's factory for the root parser and walks
// the parsers (configurations, connection providers, operations, sources, parameters, errors, value
// providers, metadata resolvers) into an extension model. Run-time factories and resolvers the parsers
// hand out are kept on the models as RuntimeFactoryModelProperty. Components declared directly on the
// extension (outside a configuration) are not walked by this stand-in.
package org.mule.runtime.extension.api.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
    return new ParserBasedModels.Extension(parser.getName(), "", new LinkedHashSet<>(parser.getAdditionalModelProperties()),
                                           parser.getVendor(), parser.getCategory(), xml, configurations,
                                           new LinkedHashSet<>(walk.errors.values()), parser.getSupportedJavaVersions());
  }

  private static final class Walk {

    private final Map<String, ErrorModel> errors = new HashMap<>();

    ConfigurationModel configuration(ConfigurationModelParser parser) {
      return new ParserBasedModels.Configuration(parser.getName(), parser.getDescription(),
                                                 new LinkedHashSet<>(parser.getAdditionalModelProperties()),
                                                 parser.getDisplayModel().orElse(null),
                                                 groups(parser.getParameterGroupParsers()),
                                                 parser.getOperationParsers().stream().map(this::operation)
                                                     .collect(Collectors.toList()),
                                                 parser.getSourceParsers().stream().map(this::source)
                                                     .collect(Collectors.toList()),
                                                 parser.getConnectionProviderParsers().stream().map(this::connectionProvider)
                                                     .collect(Collectors.toList()));
    }

    ConnectionProviderModel connectionProvider(ConnectionProviderModelParser parser) {
      Set<ModelProperty> properties = new LinkedHashSet<>(parser.getAdditionalModelProperties());
      parser.getOAuthModelProperty().ifPresent(properties::add);
      parser.getConnectionProviderFactory()
          .ifPresent(f -> properties.add(new RuntimeFactoryModelProperty<>(ConnectionProviderFactory.class, f)));
      return new ParserBasedModels.ConnectionProvider(parser.getName(), parser.getDescription(), properties,
                                                      parser.getDisplayModel().orElse(null),
                                                      groups(parser.getParameterGroupModelParsers()),
                                                      parser.getConnectionManagementType(),
                                                      parser.supportsConnectivityTesting());
    }

    OperationModel operation(OperationModelParser parser) {
      Set<ModelProperty> properties = componentProperties(parser);
      parser.getExecutor()
          .ifPresent(f -> properties.add(new RuntimeFactoryModelProperty<>(CompletableComponentExecutorFactory.class, f)));
      return new ParserBasedModels.Operation(parser.getName(), parser.getDescription(), properties,
                                             parser.getDisplayModel().orElse(null),
                                             groups(parser.getParameterGroupModelParsers(), parser.getInputResolverModelParsers()),
                                             output(parser.getOutputType(), parser), output(parser.getAttributesOutputType(), null),
                                             errors(parser.getErrorModelParsers()), parser.supportsStreaming(),
                                             parser.isBlocking(), parser.isAutoPaging());
    }

    SourceModel source(SourceModelParser parser) {
      Set<ModelProperty> properties = componentProperties(parser);
      Optional<SdkSourceFactory> factory = parser.getSourceFactory();
      factory.ifPresent(f -> properties.add(new RuntimeFactoryModelProperty<>(SdkSourceFactory.class, f)));
      return new ParserBasedModels.Source(parser.getName(), parser.getDescription(), properties,
                                          parser.getDisplayModel().orElse(null),
                                          groups(parser.getParameterGroupModelParsers()),
                                          output(parser.getOutputType(), parser), output(parser.getAttributesOutputType(), null),
                                          errors(parser.getErrorModelParsers()), parser.supportsStreaming(), parser.isPolling(),
                                          parser.emitsResponse());
    }

    private Set<ModelProperty> componentProperties(ComponentModelParser parser) {
      Set<ModelProperty> properties = new LinkedHashSet<>(parser.getAdditionalModelProperties());
      parser.getOutputResolverModelParser().filter(r -> r.hasOutputResolver())
          .ifPresent(r -> properties.add(new RuntimeFactoryModelProperty<>(OutputTypeResolver.class, r.getOutputResolver())));
      parser.getMetadataKeyModelParser()
          .ifPresent(k -> properties.add(new RuntimeFactoryModelProperty<>(TypeKeysResolver.class, k.getKeyResolver())));
      return properties;
    }

    private OutputModel output(OutputModelParser parser, ComponentModelParser owner) {
      boolean resolved = owner != null && owner.getOutputResolverModelParser().filter(r -> r.hasOutputResolver()).isPresent();
      return new ParserBasedModels.Output(parser.getType(), parser.hasDynamicType() || resolved);
    }

    private Set<ErrorModel> errors(List<ErrorModelParser> parsers) {
      return parsers.stream().map(this::error).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    ErrorModel error(ErrorModelParser parser) {
      String key = parser.getNamespace() + ":" + parser.getType();
      ErrorModel known = errors.get(key);
      if (known == null) {
        known = new ParserBasedModels.Error(parser.getType(), parser.getNamespace(), parser.getParent().map(this::error).orElse(null));
        errors.put(key, known);
      }
      return known;
    }

    private List<ParameterGroupModel> groups(List<ParameterGroupModelParser> parsers) {
      return groups(parsers, Collections.emptyList());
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
            .map(d -> Collections.<ExclusiveParametersModel>singletonList(new ExclusiveParametersModel() {

              @Override
              public Set<String> getExclusiveParameterNames() {
                return d.getExclusiveOptionals();
              }

              @Override
              public boolean isOneRequired() {
                return d.isOneRequired();
              }
            })).orElse(Collections.emptyList());
        groups.add(new ParserBasedModels.Group(group.getName(), group.getDescription(),
                                               new LinkedHashSet<>(group.getAdditionalModelProperties()),
                                               group.getDisplayModel().orElse(null), group.getLayoutModel().orElse(null),
                                               parameters, exclusive, group.showsInDsl()));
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
      ParserBasedModels.Parameter parameter =
          new ParserBasedModels.Parameter(parser.getName(), parser.getDescription(), properties,
                                          parser.getDisplayModel().orElse(null));
      parameter.type = parser.getType();
      parameter.dynamicType = inputResolver.isPresent();
      parameter.required = parser.isRequired();
      parameter.overrideFromConfig = parser.isConfigOverride();
      parameter.expressionSupport = parser.getExpressionSupport();
      parameter.defaultValue = parser.getDefaultValue();
      parameter.dslConfiguration = parser.getDslConfiguration().orElse(ParameterDslConfiguration.getDefaultInstance());
      parameter.role = parser.getRole();
      parameter.layout = parser.getLayoutModel().orElse(null);
      parameter.deprecation = parser.getDeprecationModel().orElse(null);
      parameter.stereotypes = parser.getAllowedStereotypes(STEREOTYPES);
      parameter.valueProvider = valueProvider.map(v -> new ParserBasedModels.ValueProvider(v.getId(), v.isOpen(),
                                                                                          v.requiresConfiguration(),
                                                                                          v.requiresConnection()))
          .orElse(null);
      parameter.componentId = parser.isComponentId();
      parameter.semanticTerms = parser.getSemanticTerms();
      return parameter;
    }
  }
}
