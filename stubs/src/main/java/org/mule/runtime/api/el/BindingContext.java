// Stand-in for the host API: the named values an expression may use.
package org.mule.runtime.api.el;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;

public final class BindingContext {

  private final Map<String, TypedValue<?>> bindings;

  private BindingContext(Map<String, TypedValue<?>> bindings) {
    this.bindings = bindings;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Optional<TypedValue<?>> lookup(String identifier) {
    return Optional.ofNullable(bindings.get(identifier));
  }

  public Collection<String> identifiers() {
    return bindings.keySet();
  }

  public Collection<Binding> bindings() {
    return bindings.entrySet().stream().map(e -> new Binding(e.getKey(), e.getValue())).collect(Collectors.toList());
  }

  public static class Builder {

    private final Map<String, TypedValue<?>> bindings = new LinkedHashMap<>();

    public Builder addBinding(String identifier, TypedValue<?> value) {
      bindings.put(identifier, value);
      return this;
    }

    public BindingContext build() {
      return new BindingContext(new LinkedHashMap<>(bindings));
    }
  }
}
