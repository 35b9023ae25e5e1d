/*
 * Creates a ValueProviderExecutor for each context the runtime passes in, and gives every executor
 * the same model and provider argument list captured at construction. One factory thus serves
 * repeated resolutions, while each executor reads the connection and parameters of its own
 * context.
 */
package org.mule.runtime.extension.ic.internal.runtime.valueProvider;

import com.garletia.connectivity.mule.persistence.model.MuleValueProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;

import java.util.List;

import org.mule.runtime.extension.api.loader.parser.ValueProviderFactory;
import org.mule.runtime.extension.api.loader.parser.ValueProviderFactoryContext;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class ValueProviderExecutorFactory implements ValueProviderFactory {

  private final MuleValueProviderSerializableModel model;
  private final List<SerializedProviderArgument> providerArguments;

  public ValueProviderExecutorFactory(MuleValueProviderSerializableModel model,
                                      List<SerializedProviderArgument> providerArguments) {
    this.model = model;
    this.providerArguments = providerArguments;
  }

  @Override
  public ValueProvider create(ValueProviderFactoryContext valueProviderFactoryContext) throws ValueResolvingException {
    // Nothing is resolved here; failures surface later, when resolve is called.
    return new ValueProviderExecutor(valueProviderFactoryContext, model, providerArguments);
  }
}
