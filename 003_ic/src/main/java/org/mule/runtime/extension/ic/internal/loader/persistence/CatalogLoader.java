package org.mule.runtime.extension.ic.internal.loader.persistence;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.metadata.api.builder.TypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * The catalog from the json (mapping a string -> a serialized type element) may have unnamed (not part of the catalog) references between them. This class will take
 * all elements and load them as a string -> type catalog, where between those elements their references will be wired correctly, reusing the same type instances
 * between all the references.
 *
 */
public class CatalogLoader {

  private CatalogLoader() {}

  /**
   * Builds every catalog entry as a TypeBuilder first and calls build only at the end, so
   * references between entries, including cycles, share one builder instance. Keys are cast to
   * String, so a non-string key fails with ClassCastException.
   */
  public static Map<String, MetadataType> loadCatalog(Map<?, ?> jsonCatalog) {
    Map<String, TypeBuilder<?>> catalog = new HashMap();
    IdentityHashMap<Object, TypeBuilder<?>> processing = new IdentityHashMap();
    jsonCatalog.forEach((key, value) -> loadEntry(catalog, processing, jsonCatalog, (String) key));
    return catalog.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().build()));
  }

  private static TypeBuilder<? extends MetadataType> loadEntry(Map<String, TypeBuilder<?>> catalog,
                                                               IdentityHashMap<Object, TypeBuilder<?>> processing,
                                                               Map<?, ?> jsonCatalog, String key) {
    // Each named entry is loaded once. A reference to an entry that was already loaded returns the
    // builder stored for it.
    if (catalog.containsKey(key)) {
      return catalog.get(key);
    }
    // If this happens, it means that there are declared types that are part of a cycle that is not part of the catalog, so they are inline definitions.
    // In this case, since the catalog contains all types with name, it should normally resolve a reference from the catalog with a name.
    var loader = new CatalogTypeLoader(typeRef -> {
      // Only "@ref:" strings are resolved through the catalog, recursively by name. Any other
      // reference string is left for the base loader to handle.
      if (typeRef.startsWith("@ref:")) {
        return Optional.of(loadEntry(catalog, processing, jsonCatalog, typeRef.substring("@ref:".length())));
      }
      return Optional.empty();
    });

    Map<?, ?> catalogTypeElement = (Map<?, ?>) jsonCatalog.get(key);
    if (catalogTypeElement == null) {
      throw new RuntimeException("Element [" + key + "] not found in catalog");
    }
    // The element is looked up by identity. A hit means this element's builder is still being
    // built higher up the recursion, so the unfinished builder is returned to close the cycle. In
    // that case the entry is not stored under its key.
    TypeBuilder<?> typeBuilder = processing.get(catalogTypeElement);
    if (typeBuilder == null) {
      typeBuilder = loader.load(catalogTypeElement, processing)
          .orElseThrow(() -> new RuntimeException("Error loading element [" + key + "]"));
      // Stored only after load returns, so an entry reached again during its own load goes through
      // the processing map instead.
      catalog.put(key, typeBuilder);
    }
    return typeBuilder;
  }


}
