/*
 * Supplies the output resolver information for one operation: it always reports that an output
 * resolver exists. On each request it builds a fresh ConnectivityOutputTypeResolver that shares
 * the metadata provider model and the argument list given to the constructor.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;

import java.util.List;

import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.extension.api.loader.parser.metadata.OutputResolverModelParser;
import org.mule.runtime.extension.ic.internal.utils.Constants;

/**
 * Defines the output type resolver related information for a mule operation.
 */
public class ConnectivityOutputResolverModelParser implements OutputResolverModelParser {

  private final MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel;
  private final String categoryName;
  private final List<SerializedProviderArgument> providerArguments;

  public ConnectivityOutputResolverModelParser(String operationName,
                                               MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel,
                                               List<SerializedProviderArgument> providerArguments) {
    this.muleMetadataProviderSerializableModel = muleMetadataProviderSerializableModel;
    // The category name is the operation name followed by the suffix constant, so an operation
    // named "list" gets "list" plus that suffix. The resolver built below reports this value as
    // its category.
    categoryName = operationName + Constants.METADATA_RESOLVER_CATEGORY_NAME_SUFFIX;
    this.providerArguments = providerArguments;
  }

  @Override
  public boolean hasOutputResolver() {
    return true;
  }

  @Override
  public OutputTypeResolver getOutputResolver() {
    return new ConnectivityOutputTypeResolver(categoryName, muleMetadataProviderSerializableModel, providerArguments);
  }

}
