/*
 * Resolves "@ref:<name>" type references against a map of named types that are already built, and
 * returns empty for any other reference string.
 */
package org.mule.runtime.extension.ic.internal.loader.persistence;

import com.garletia.connectivity.mule.persistence.deserialize.ObjectTypeReferenceHandler;

import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * Implementation for ObjectTypeReferenceHandler that uses an external catalog of types to be used as refs between types.
 *
 */
public class ExternalCatalogObjectTypeReferenceHandler implements ObjectTypeReferenceHandler {

  private final Map<String, MetadataType> catalog;

  public ExternalCatalogObjectTypeReferenceHandler(Map<String, MetadataType> catalog) {
    this.catalog = catalog;
  }

  @Override
  public Optional<TypeBuilder<? extends MetadataType>> readReference(String typeReference) {
    if (typeReference.startsWith("@ref:")) {
      // The map lookup runs only when build() is called on the returned builder, so a name absent
      // from the catalog yields null at build time rather than failing here.
      return Optional.of(() -> catalog.get(typeReference.replace("@ref:", "")));
    }
    return Optional.empty();
  }

}
