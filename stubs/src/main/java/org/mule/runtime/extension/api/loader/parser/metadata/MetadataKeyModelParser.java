// Stand-in for the host extension API: the metadata key parameter of a component.
package org.mule.runtime.extension.api.loader.parser.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public interface MetadataKeyModelParser {

  boolean hasKeyIdResolver();

  boolean isPartialKeyResolver();

  TypeKeysResolver getKeyResolver();

  MetadataType getMetadataType();

  String getParameterName();
}
