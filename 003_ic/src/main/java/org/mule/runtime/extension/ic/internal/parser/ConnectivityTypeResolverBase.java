/*
 * Shared resolution logic for metadata resolvers that obtain a type by running a metadata
 * provider. Subclasses pass in a category name, the provider model and its argument list, and then
 * call resolve with a metadata key. resolve takes the connection from the metadata context, maps
 * the key to a single provider parameter and returns the provider's result cast to MetadataType.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;

/**
 * Super class to define common behavior/properties for resolving any type of metadata (input and output) through metadata
 * provider invocation.
 */
abstract class ConnectivityTypeResolverBase {

  protected final String categoryName;
  protected final MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel;
  protected final List<SerializedProviderArgument> providerArguments;

  ConnectivityTypeResolverBase(String categoryName,
                               MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel,
                               List<SerializedProviderArgument> providerArguments) {

    this.categoryName = categoryName;
    this.muleMetadataProviderSerializableModel = muleMetadataProviderSerializableModel;
    this.providerArguments = providerArguments;
  }

  protected MetadataType resolve(MetadataContext context, String key) throws ConnectionException {
    Optional<Connection> optionalConnection = context.getConnection();
    // Without a connection the provider cannot run, so the gap surfaces as a ConnectionException
    // rather than an empty result.
    if (optionalConnection.isEmpty()) {
      throw new ConnectionException("No connection available to resolve metadata");
    }
    Connection connection = optionalConnection.get();
    Map<String, Object> parameters = new HashMap<>();
    // Only the first argument's first path segment is used: with a path of ["region"] and key
    // "eu", the parameters become {region=eu}. An empty argument list makes get(0) throw
    // IndexOutOfBoundsException.
    String parameterName = providerArguments.get(0).getParameterSelector().getPath()[0];
    parameters.put(parameterName, key);
    return (MetadataType) connection.executeMetadataProvider(muleMetadataProviderSerializableModel, parameters).getValue();
  }
}
