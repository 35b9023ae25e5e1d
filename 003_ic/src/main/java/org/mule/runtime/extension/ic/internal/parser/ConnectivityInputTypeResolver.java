/*
 * Adapts the shared type-resolving base class to the SDK's input-resolver contract. The category
 * name and the string metadata key given for a parameter pass through to the base's resolve
 * method, and its result becomes the parameter's input type.
 */
package org.mule.runtime.extension.ic.internal.parser;

import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;

import java.util.List;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

public class ConnectivityInputTypeResolver
  extends ConnectivityTypeResolverBase
  implements InputTypeResolver<String> {

  public ConnectivityInputTypeResolver(String categoryName,
                                       MuleMetadataProviderSerializableModel muleMetadataProviderSerializableModel,
                                       List<SerializedProviderArgument> providerArguments) {
    super(categoryName, muleMetadataProviderSerializableModel, providerArguments);
  }

  @Override
  public String getCategoryName() {
    // Returns the category field held by the base class, as set through the constructor.
    return categoryName;
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext context, String key)
    throws ConnectionException {

    // Any ConnectionException thrown by resolve propagates unchanged to the caller.
    return resolve(context, key);
  }

}
