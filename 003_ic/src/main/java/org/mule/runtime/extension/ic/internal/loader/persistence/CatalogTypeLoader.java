package org.mule.runtime.extension.ic.internal.loader.persistence;

import com.garletia.connectivity.mule.persistence.deserialize.MetadataTypeLoader;
import com.garletia.connectivity.mule.persistence.deserialize.ObjectTypeReferenceHandler;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * Extension to MetadataTypeLoader that is used to load named elements of the catalog. It will track all the created instances so
 * eventual cycles can be mapped to the previously created instances
 */
public class CatalogTypeLoader extends MetadataTypeLoader {

  /**
   * Shared per load call. It maps a raw type element, by identity, to the builder created for it
   * while that element is in progress.
   */
  private IdentityHashMap<Object, TypeBuilder<?>> processing = null;

  CatalogTypeLoader(ObjectTypeReferenceHandler referenceHandler) {
    super(referenceHandler);
  }

  @Override
  public Optional<MetadataType> load(Map<?, ?> catalog) {
    // Starts with a fresh identity map, so no builders are shared with any other load.
    return load(catalog, new IdentityHashMap<>()).map(TypeBuilder::build);
  }

  public Optional<TypeBuilder<?>> load(Map<?, ?> catalog, IdentityHashMap<Object, TypeBuilder<?>> processing) {
    // Replaced on every call, so one instance should not run overlapping loads with different
    // maps.
    this.processing = processing;

    Optional<TypeBuilder<? extends MetadataType>> typeBuilder = super.load(catalog, new ArrayDeque(), new ArrayDeque());
    // Removed once the top element is finished, so a later lookup of the same map no longer
    // returns a half-built builder.
    processing.remove(catalog);
    return (Optional<TypeBuilder<?>>) (Optional) typeBuilder;
  }

  @Override
  public TypeBuilder<?> buildType(Object metadataTypeElement, final BaseTypeBuilder baseBuilder) {
    // Registered before the base builder fills in the type, so a nested reference back to this
    // element can find the same builder.
    processing.put(metadataTypeElement, baseBuilder);
    return super.buildType(metadataTypeElement, baseBuilder);
  }

}
