/*
 * Links one parameter to an input type resolver built from a serialized metadata provider. The
 * category name is the operation name plus a fixed suffix, computed once in the constructor. Each
 * call to getInputResolver builds a new resolver that shares the category, the provider model and
 * the argument list.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;

import java.util.List;

import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.extension.api.loader.parser.metadata.InputResolverModelParser;
import org.mule.runtime.extension.ic.internal.utils.Constants;

public class ConnectivityInputResolverModelParser implements InputResolverModelParser {

  private final String parameterName;
  private final MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel;
  private final String categoryName;
  private final List<SerializedProviderArgument> providerArguments;

  /**
   * The operation name is used only to derive the category and is not stored.
   */
  public ConnectivityInputResolverModelParser(String parameterName,
                                              String operationName,
                                              MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel,
                                              List<SerializedProviderArgument> providerArguments) {
    this.parameterName = parameterName;
    this.muleMetadataProviderSerializableModel = muleMetadataProviderSerializableModel;
    // For an operation named "getUser", the category is "getUser" followed by the constant suffix.
    this.categoryName = operationName + Constants.METADATA_RESOLVER_CATEGORY_NAME_SUFFIX;
    this.providerArguments = providerArguments;
  }

  @Override
  public String getParameterName() {
    return parameterName;
  }

  @Override
  public InputTypeResolver getInputResolver() {
    return new ConnectivityInputTypeResolver(categoryName, muleMetadataProviderSerializableModel, providerArguments);
  }

}
