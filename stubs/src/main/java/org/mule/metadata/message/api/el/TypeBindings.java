// Stand-in for the host's expression-language metadata API: the types of the names an expression may use, and the modules it may import.
package org.mule.metadata.message.api.el;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public class TypeBindings {

  private final Map<String, MetadataType> bindings;
  private final Map<String, ModuleDefinition> modules;

  private TypeBindings(Map<String, MetadataType> bindings, Map<String, ModuleDefinition> modules) {
    this.bindings = bindings;
    this.modules = modules;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Collection<String> identifiers() {
    return bindings.keySet();
  }

  public Optional<MetadataType> lookup(String identifier) {
    return Optional.ofNullable(bindings.get(identifier));
  }

  public Collection<ModuleDefinition> modules() {
    return modules.values();
  }

  public Optional<ModuleDefinition> lookupModule(String name) {
    return Optional.ofNullable(modules.get(name));
  }

  public static class Builder {

    private final Map<String, MetadataType> bindings = new LinkedHashMap<>();
    private final Map<String, ModuleDefinition> modules = new LinkedHashMap<>();

    public Builder addBinding(String identifier, MetadataType type) {
      bindings.put(identifier, type);
      return this;
    }

    public Builder addModule(ModuleDefinition module) {
      modules.put(module.getName(), module);
      return this;
    }

    public TypeBindings build() {
      return new TypeBindings(new LinkedHashMap<>(bindings), new LinkedHashMap<>(modules));
    }
  }
}
