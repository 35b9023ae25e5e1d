/*
 * Presents a whole connector model as a single configuration named "config". Its operations,
 * sources and connection providers are each wrapped in a parser that also receives the connector
 * model. The configuration itself declares no parameter groups or extra properties. Each getter
 * builds a fresh list of parsers from the model on every call.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleConnectorSerializableModel;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.api.meta.model.display.DisplayModel;
import org.mule.runtime.extension.api.loader.parser.ConfigurationModelParser;
import org.mule.runtime.extension.api.loader.parser.ConnectionProviderModelParser;
import org.mule.runtime.extension.api.loader.parser.OperationModelParser;
import org.mule.runtime.extension.api.loader.parser.ParameterGroupModelParser;
import org.mule.runtime.extension.api.loader.parser.SourceModelParser;

/**
 * The one configuration of a connector: it holds every operation, source and connection provider of the model.
 */
public class ConnectivityConfigurationModelParser implements ConfigurationModelParser {

  /**
   * The name is the same whatever connector model is loaded.
   */
  private static final String CONFIGURATION_NAME = "config";

  private final MuleConnectorSerializableModel connectorModel;

  public ConnectivityConfigurationModelParser(MuleConnectorSerializableModel connectorModel) {
    this.connectorModel = connectorModel;
  }

  @Override
  public String getName() {
    return CONFIGURATION_NAME;
  }

  @Override
  public String getDescription() {
    return connectorModel.getDescription();
  }

  @Override
  public List<ParameterGroupModelParser> getParameterGroupParsers() {
    return List.of();
  }

  @Override
  public List<OperationModelParser> getOperationParsers() {
    // The connector name is lower-cased with the root locale, so the result does not depend on the
    // default locale ("Slack" gives "slack"). It is then passed to every operation parser as its
    // namespace.
    String namespace = connectorModel.getName().toLowerCase(Locale.ROOT);
    return connectorModel.getOperations().stream()
        .map(op -> new ConnectivityOperationModelParser(connectorModel, op, namespace))
        .collect(Collectors.toList());
  }

  @Override
  public List<SourceModelParser> getSourceParsers() {
    return connectorModel.getSources().stream()
        .map(source -> new ConnectivitySourceModelParser(connectorModel, source))
        .collect(Collectors.toList());
  }

  @Override
  public List<ConnectionProviderModelParser> getConnectionProviderParsers() {
    // Each connection provider parser gets both the whole connector model and its own provider
    // model.
    return connectorModel.getConnectionProviders().stream()
        .map(cp -> new ConnectivityConnectionProviderModelParser(connectorModel, cp))
        .collect(Collectors.toList());
  }

  @Override
  public Optional<DisplayModel> getDisplayModel() {
    // The connector's description serves both as the configuration description and as the display
    // summary.
    return Optional.of(DisplayModel.builder().displayName(connectorModel.getDisplayName())
        .summary(connectorModel.getDescription()).build());
  }

  @Override
  public List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }
}
