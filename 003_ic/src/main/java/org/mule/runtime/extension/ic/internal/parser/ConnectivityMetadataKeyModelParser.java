/*
 * Describes a metadata key parameter with a fixed type and category. It declares no key id
 * resolver and no partial key resolution. The key resolver it hands out reports the constructor's
 * category, but always returns an empty key set, so no keys are ever offered.
 */
package org.mule.runtime.extension.ic.internal.parser;

import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.mule.runtime.extension.api.loader.parser.metadata.MetadataKeyModelParser;

/**
 * An `MetadataKeyModelParser` that returns the model of the
 * key.
 */
public class ConnectivityMetadataKeyModelParser implements MetadataKeyModelParser {

  private final String parameterName;
  private final MetadataType metadataType;
  private final String categoryName;

  public ConnectivityMetadataKeyModelParser(String parameterName, String categoryName, MetadataType metadataType) {
    this.parameterName = parameterName;
    this.metadataType = metadataType;
    this.categoryName = categoryName;
  }

  @Override
  public boolean hasKeyIdResolver() {
    return false;
  }

  @Override
  public boolean isPartialKeyResolver() {
    return false;
  }

  @Override
  public TypeKeysResolver getKeyResolver() {
    // Each call creates a new anonymous resolver. The metadata context is ignored.
    return new TypeKeysResolver() {
      @Override
      public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
        // An immutable empty set, so callers cannot add keys to it.
        return Set.of();
      }

      @Override
      public String getCategoryName() {
        return categoryName;
      }
    };
  }

  @Override
  public MetadataType getMetadataType() {
    return metadataType;
  }

  @Override
  public String getParameterName() {
    return parameterName ;
  }
}
