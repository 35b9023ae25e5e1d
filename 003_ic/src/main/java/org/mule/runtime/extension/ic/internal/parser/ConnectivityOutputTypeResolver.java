/*
 * Resolves an operation's output type for a String metadata key by handing the key to the shared
 * resolve logic of the base class. That logic runs the metadata provider over the context's
 * connection, and the category name is the one built by the output resolver parser.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;

import java.util.List;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * Resolves the output type of a mule operation through metadata provider information.
 */
public class ConnectivityOutputTypeResolver extends ConnectivityTypeResolverBase implements OutputTypeResolver<String> {

  public ConnectivityOutputTypeResolver(String categoryName,
                                        MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel,
                                        List<SerializedProviderArgument> providerArguments) {
    super(categoryName, muleMetadataProviderSerializableModel, providerArguments);
  }

  @Override
  public String getCategoryName() {
    return this.categoryName;
  }

  /**
   * Throws ConnectionException when the context holds no connection; otherwise it returns whatever
   * type the provider produced for the key.
   */
  public MetadataType getOutputType(MetadataContext context, String key) throws ConnectionException {
    return resolve(context, key);
  }

}
