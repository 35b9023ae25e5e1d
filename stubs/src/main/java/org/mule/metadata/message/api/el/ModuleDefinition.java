// Stand-in for the host's expression-language module definition: a named module and the types of its elements.
package org.mule.metadata.message.api.el;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public class ModuleDefinition {

  private final String name;
  private final Map<String, MetadataType> elements;

  public ModuleDefinition(String name, Map<String, MetadataType> elements) {
    this.name = name;
    this.elements = new LinkedHashMap<>(elements);
  }

  public String getName() {
    return name;
  }

  public Collection<String> identifiers() {
    return elements.keySet();
  }

  public Optional<MetadataType> lookup(String name) {
    return Optional.ofNullable(elements.get(name));
  }
}
