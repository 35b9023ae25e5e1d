// Stand-in for the host API: resolves the output type of a component for a metadata key.
package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public interface OutputTypeResolver<T> {

  String getCategoryName();

  MetadataType getOutputType(MetadataContext context, T key) throws MetadataResolvingException, ConnectionException;
}
