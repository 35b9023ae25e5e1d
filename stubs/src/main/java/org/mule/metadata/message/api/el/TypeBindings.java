// Stand-in for the host's expression-language type bindings: the types of the names and the modules a script sees.
package org.mule.metadata.message.api.el;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

public class TypeBindings {

  private final Map<String, MetadataType> bindings;
  private final List<ModuleDefinition> modules;

  public TypeBindings(Map<String, MetadataType> bindings, List<ModuleDefinition> modules) {
    this.bindings = new LinkedHashMap<>(bindings);
    this.modules = modules;
  }

  public Collection<String> identifiers() {
    return bindings.keySet();
  }

  public Optional<MetadataType> lookup(String name) {
    return Optional.ofNullable(bindings.get(name));
  }

  public Optional<ModuleDefinition> lookupModule(String name) {
    return modules.stream().filter(module -> module.getName().equals(name)).findFirst();
  }
}
