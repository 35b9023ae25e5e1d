// Stand-in for the host's expression-language metadata API: a module: named element types.
package org.mule.metadata.message.api.el;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public class ModuleDefinition {

  private final String name;
  private final Map<String, MetadataType> elements;

  private ModuleDefinition(String name, Map<String, MetadataType> elements) {
    this.name = name;
    this.elements = elements;
  }

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public String getName() {
    return name;
  }

  public Collection<String> identifiers() {
    return elements.keySet();
  }

  public Optional<MetadataType> lookup(String identifier) {
    return Optional.ofNullable(elements.get(identifier));
  }

  public static class Builder {

    private final String name;
    private final Map<String, MetadataType> elements = new LinkedHashMap<>();

    private Builder(String name) {
      this.name = name;
    }

    public Builder addElement(String identifier, MetadataType type) {
      elements.put(identifier, type);
      return this;
    }

    public ModuleDefinition build() {
      return new ModuleDefinition(name, new LinkedHashMap<>(elements));
    }
  }
}
