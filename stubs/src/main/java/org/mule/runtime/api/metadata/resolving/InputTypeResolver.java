// Stand-in for the host API: resolves the type of a parameter for a metadata key.
package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public interface InputTypeResolver<T> {

  String getCategoryName();

  MetadataType getInputMetadata(MetadataContext context, T key) throws MetadataResolvingException, ConnectionException;
}
