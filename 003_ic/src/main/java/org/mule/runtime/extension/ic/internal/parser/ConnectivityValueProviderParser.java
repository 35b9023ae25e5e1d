/*
 * Describes a value provider for a parameter: its id is the provider model's name, and it declares
 * no acting parameters and no part order. It reports that it needs both a configuration and a
 * connection. getValueProviderFactory hands the model and the serialized arguments to a new
 * ValueProviderExecutorFactory on each call, and that factory is where values are actually
 * produced.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleValueProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.extension.api.loader.parser.ActingParameterModelParser;
import org.mule.runtime.extension.api.loader.parser.ValueProviderFactory;
import org.mule.runtime.extension.api.loader.parser.ValueProviderModelParser;
import org.mule.runtime.extension.ic.internal.runtime.valueProvider.ValueProviderExecutorFactory;

public class ConnectivityValueProviderParser implements ValueProviderModelParser {

  private final MuleValueProviderSerializableModel muleValueProviderSerializableModel;
  private final List<SerializedProviderArgument> providerArguments;

  public ConnectivityValueProviderParser(MuleValueProviderSerializableModel muleValueProviderSerializableModel,
                                         List<SerializedProviderArgument> providerArguments) {
    this.muleValueProviderSerializableModel = muleValueProviderSerializableModel;
    this.providerArguments = providerArguments;
  }

  @Override
  public String getId() {
    return muleValueProviderSerializableModel.getName();
  }

  @Override
  public boolean isOpen() {
    // Open for every model; the flag does not come from the serialized provider.
    return true;
  }

  @Override
  public List<ActingParameterModelParser> getActingParameterParsers() {
    return List.of();
  }

  @Override
  public boolean requiresConfiguration() {
    // Configuration and connection are required regardless of the model, so resolving values needs
    // both to be available.
    return true;
  }

  @Override
  public boolean requiresConnection() {
    return true;
  }

  @Override
  public Optional<Integer> getPartOrder() {
    return Optional.empty();
  }

  @Override
  public ValueProviderFactory getValueProviderFactory() {
    return new ValueProviderExecutorFactory(muleValueProviderSerializableModel, providerArguments);
  }

  @Override
  public List<ModelProperty> getAdditionalModelProperties() {
    return List.of();
  }
}
