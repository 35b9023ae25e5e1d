// Stand-in for the host's metadata builders: builds one type.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataType;

@FunctionalInterface
public interface TypeBuilder<T extends MetadataType> {

  T build();
}
