// Stand-in for the host's extension model implementation: plain immutable models the parser walk
// (AbstractParserBasedExtensionModelLoader) fills in.
package org.mule.runtime.extension.api.loader;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.OutputModel;
import org.mule.runtime.api.meta.model.ParameterDslConfiguration;
import org.mule.runtime.api.meta.model.XmlDslModel;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.connection.ConnectionManagementType;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.deprecated.DeprecationModel;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.api.meta.model.display.LayoutModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.meta.model.parameter.ExclusiveParametersModel;
import org.mule.runtime.api.meta.model.parameter.FieldValueProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.meta.model.stereotype.StereotypeModel;

final class ParserBasedModels {

  private ParserBasedModels() {}

  abstract static class Base {

    final String name;
    final String description;
    final Set<ModelProperty> properties;
    final DisplayModel display;

    Base(String name, String description, Set<ModelProperty> properties, DisplayModel display) {
      this.name = name;
      this.description = description == null ? "" : description;
      this.properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
      this.display = display;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public Set<ModelProperty> getModelProperties() {
      return properties;
    }

    public Optional<DisplayModel> getDisplayModel() {
      return Optional.ofNullable(display);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  abstract static class Parameterized extends Base {

    final List<ParameterGroupModel> groups;

    Parameterized(String name, String description, Set<ModelProperty> properties, DisplayModel display,
                  List<ParameterGroupModel> groups) {
      super(name, description, properties, display);
      this.groups = Collections.unmodifiableList(groups);
    }

    public List<ParameterGroupModel> getParameterGroupModels() {
      return groups;
    }
  }

  static class Output implements OutputModel {

    final MetadataType type;
    final boolean dynamic;

    Output(MetadataType type, boolean dynamic) {
      this.type = type;
      this.dynamic = dynamic;
    }

    @Override
    public MetadataType getType() {
      return type;
    }

    @Override
    public boolean hasDynamicType() {
      return dynamic;
    }
  }

  static class Error implements ErrorModel {

    final String type;
    final String namespace;
    final ErrorModel parent;

    Error(String type, String namespace, ErrorModel parent) {
      this.type = type;
      this.namespace = namespace;
      this.parent = parent;
    }

    @Override
    public String getType() {
      return type;
    }

    @Override
    public String getNamespace() {
      return namespace;
    }

    @Override
    public Optional<ErrorModel> getParent() {
      return Optional.ofNullable(parent);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ErrorModel && ((ErrorModel) o).getType().equals(type)
          && ((ErrorModel) o).getNamespace().equals(namespace);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, namespace);
    }

    @Override
    public String toString() {
      return namespace + ":" + type + (parent == null ? "" : " < " + parent);
    }
  }

  abstract static class Component extends Parameterized implements ComponentModel {

    final OutputModel output;
    final OutputModel attributes;
    final Set<ErrorModel> errors;
    final boolean streaming;

    Component(String name, String description, Set<ModelProperty> properties, DisplayModel display,
              List<ParameterGroupModel> groups, OutputModel output, OutputModel attributes, Set<ErrorModel> errors,
              boolean streaming) {
      super(name, description, properties, display, groups);
      this.output = output;
      this.attributes = attributes;
      this.errors = Collections.unmodifiableSet(errors);
      this.streaming = streaming;
    }

    @Override
    public OutputModel getOutput() {
      return output;
    }

    @Override
    public OutputModel getOutputAttributes() {
      return attributes;
    }

    @Override
    public Set<ErrorModel> getErrorModels() {
      return errors;
    }

    @Override
    public boolean supportsStreaming() {
      return streaming;
    }
  }

  static class Operation extends Component implements OperationModel {

    final boolean blocking;
    final boolean autoPaging;

    Operation(String name, String description, Set<ModelProperty> properties, DisplayModel display,
              List<ParameterGroupModel> groups, OutputModel output, OutputModel attributes, Set<ErrorModel> errors,
              boolean streaming, boolean blocking, boolean autoPaging) {
      super(name, description, properties, display, groups, output, attributes, errors, streaming);
      this.blocking = blocking;
      this.autoPaging = autoPaging;
    }

    @Override
    public boolean isBlocking() {
      return blocking;
    }

    @Override
    public boolean isAutoPaging() {
      return autoPaging;
    }
  }

  static class Source extends Component implements SourceModel {

    final boolean polling;
    final boolean emitsResponse;

    Source(String name, String description, Set<ModelProperty> properties, DisplayModel display,
           List<ParameterGroupModel> groups, OutputModel output, OutputModel attributes, Set<ErrorModel> errors,
           boolean streaming, boolean polling, boolean emitsResponse) {
      super(name, description, properties, display, groups, output, attributes, errors, streaming);
      this.polling = polling;
      this.emitsResponse = emitsResponse;
    }

    @Override
    public boolean isPolling() {
      return polling;
    }

    @Override
    public boolean emitsResponse() {
      return emitsResponse;
    }
  }

  static class ConnectionProvider extends Parameterized implements ConnectionProviderModel {

    final ConnectionManagementType managementType;
    final boolean testing;

    ConnectionProvider(String name, String description, Set<ModelProperty> properties, DisplayModel display,
                       List<ParameterGroupModel> groups, ConnectionManagementType managementType, boolean testing) {
      super(name, description, properties, display, groups);
      this.managementType = managementType;
      this.testing = testing;
    }

    @Override
    public ConnectionManagementType getConnectionManagementType() {
      return managementType;
    }

    @Override
    public boolean supportsConnectivityTesting() {
      return testing;
    }
  }

  static class Configuration extends Parameterized implements ConfigurationModel {

    final List<OperationModel> operations;
    final List<SourceModel> sources;
    final List<ConnectionProviderModel> providers;

    Configuration(String name, String description, Set<ModelProperty> properties, DisplayModel display,
                  List<ParameterGroupModel> groups, List<OperationModel> operations, List<SourceModel> sources,
                  List<ConnectionProviderModel> providers) {
      super(name, description, properties, display, groups);
      this.operations = Collections.unmodifiableList(operations);
      this.sources = Collections.unmodifiableList(sources);
      this.providers = Collections.unmodifiableList(providers);
    }

    @Override
    public List<OperationModel> getOperationModels() {
      return operations;
    }

    @Override
    public List<SourceModel> getSourceModels() {
      return sources;
    }

    @Override
    public List<ConnectionProviderModel> getConnectionProviders() {
      return providers;
    }
  }

  static class Extension extends Base implements ExtensionModel {

    final String vendor;
    final Category category;
    final XmlDslModel xmlDslModel;
    final List<ConfigurationModel> configurations;
    final Set<ErrorModel> errors;
    final Set<String> javaVersions;

    Extension(String name, String description, Set<ModelProperty> properties, String vendor, Category category,
              XmlDslModel xmlDslModel, List<ConfigurationModel> configurations, Set<ErrorModel> errors,
              Set<String> javaVersions) {
      super(name, description, properties, null);
      this.vendor = vendor;
      this.category = category;
      this.xmlDslModel = xmlDslModel;
      this.configurations = Collections.unmodifiableList(configurations);
      this.errors = Collections.unmodifiableSet(errors);
      this.javaVersions = javaVersions;
    }

    @Override
    public String getVendor() {
      return vendor;
    }

    @Override
    public Category getCategory() {
      return category;
    }

    @Override
    public XmlDslModel getXmlDslModel() {
      return xmlDslModel;
    }

    @Override
    public List<ConfigurationModel> getConfigurationModels() {
      return configurations;
    }

    @Override
    public Set<ErrorModel> getErrorModels() {
      return errors;
    }

    @Override
    public Set<String> getSupportedJavaVersions() {
      return javaVersions;
    }
  }

  static class Group extends Base implements ParameterGroupModel {

    final List<ParameterModel> parameters;
    final List<ExclusiveParametersModel> exclusive;
    final boolean showInDsl;
    final LayoutModel layout;

    Group(String name, String description, Set<ModelProperty> properties, DisplayModel display, LayoutModel layout,
          List<ParameterModel> parameters, List<ExclusiveParametersModel> exclusive, boolean showInDsl) {
      super(name, description, properties, display);
      this.layout = layout;
      this.parameters = Collections.unmodifiableList(parameters);
      this.exclusive = exclusive;
      this.showInDsl = showInDsl;
    }

    @Override
    public List<ParameterModel> getParameterModels() {
      return parameters;
    }

    @Override
    public List<ExclusiveParametersModel> getExclusiveParametersModels() {
      return exclusive;
    }

    @Override
    public Optional<ParameterModel> getParameter(String name) {
      return parameters.stream().filter(p -> p.getName().equals(name)).findFirst();
    }

    @Override
    public boolean isShowInDsl() {
      return showInDsl;
    }

    @Override
    public Optional<LayoutModel> getLayoutModel() {
      return Optional.ofNullable(layout);
    }
  }

  static class ValueProvider implements ValueProviderModel {

    final String id;
    final boolean open;
    final boolean requiresConfiguration;
    final boolean requiresConnection;

    ValueProvider(String id, boolean open, boolean requiresConfiguration, boolean requiresConnection) {
      this.id = id;
      this.open = open;
      this.requiresConfiguration = requiresConfiguration;
      this.requiresConnection = requiresConnection;
    }

    @Override
    public String getProviderId() {
      return id;
    }

    @Override
    public boolean isOpen() {
      return open;
    }

    @Override
    public boolean requiresConfiguration() {
      return requiresConfiguration;
    }

    @Override
    public boolean requiresConnection() {
      return requiresConnection;
    }
  }

  static class Parameter extends Base implements ParameterModel {

    MetadataType type;
    boolean dynamicType;
    boolean required;
    boolean overrideFromConfig;
    ExpressionSupport expressionSupport;
    Object defaultValue;
    ParameterDslConfiguration dslConfiguration;
    ParameterRole role;
    LayoutModel layout;
    DeprecationModel deprecation;
    List<StereotypeModel> stereotypes;
    ValueProviderModel valueProvider;
    boolean componentId;
    Set<String> semanticTerms;

    Parameter(String name, String description, Set<ModelProperty> properties, DisplayModel display) {
      super(name, description, properties, display);
    }

    @Override
    public MetadataType getType() {
      return type;
    }

    @Override
    public boolean hasDynamicType() {
      return dynamicType;
    }

    @Override
    public boolean isRequired() {
      return required;
    }

    @Override
    public boolean isOverrideFromConfig() {
      return overrideFromConfig;
    }

    @Override
    public ExpressionSupport getExpressionSupport() {
      return expressionSupport;
    }

    @Override
    public Object getDefaultValue() {
      return defaultValue;
    }

    @Override
    public ParameterDslConfiguration getDslConfiguration() {
      return dslConfiguration;
    }

    @Override
    public ParameterRole getRole() {
      return role;
    }

    @Override
    public Optional<LayoutModel> getLayoutModel() {
      return Optional.ofNullable(layout);
    }

    @Override
    public Optional<DeprecationModel> getDeprecationModel() {
      return Optional.ofNullable(deprecation);
    }

    @Override
    public boolean isDeprecated() {
      return deprecation != null;
    }

    @Override
    public List<StereotypeModel> getAllowedStereotypes() {
      return stereotypes;
    }

    @Override
    public Optional<ValueProviderModel> getValueProviderModel() {
      return Optional.ofNullable(valueProvider);
    }

    @Override
    public List<FieldValueProviderModel> getFieldValueProviderModels() {
      return Collections.emptyList();
    }

    @Override
    public boolean isComponentId() {
      return componentId;
    }

    @Override
    public Set<String> getSemanticTerms() {
      return semanticTerms;
    }
  }
}
