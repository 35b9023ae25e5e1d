// Stand-in for the host's DSL component definition: namespace, element name, type and setter parameters. Every
// "with" call of the builder returns a new builder, so one base builder can start several definitions.
package org.mule.runtime.dsl.api.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ComponentBuildingDefinition {

  private final String namespace;
  private final String identifier;
  private final TypeDefinition<?> typeDefinition;
  private final Map<String, AttributeDefinition> setterParameterDefinitions;

  private ComponentBuildingDefinition(Builder builder) {
    this.namespace = builder.namespace;
    this.identifier = builder.identifier;
    this.typeDefinition = builder.typeDefinition;
    this.setterParameterDefinitions = Collections.unmodifiableMap(new LinkedHashMap<>(builder.setterParameterDefinitions));
  }

  public String getNamespace() {
    return namespace;
  }

  public String getIdentifier() {
    return identifier;
  }

  public TypeDefinition<?> getTypeDefinition() {
    return typeDefinition;
  }

  public Map<String, AttributeDefinition> getSetterParameterDefinitions() {
    return setterParameterDefinitions;
  }

  public static final class Builder {

    private String namespace;
    private String identifier;
    private TypeDefinition<?> typeDefinition;
    private Map<String, AttributeDefinition> setterParameterDefinitions = new LinkedHashMap<>();

    public Builder() {}

    private Builder copy() {
      Builder copy = new Builder();
      copy.namespace = namespace;
      copy.identifier = identifier;
      copy.typeDefinition = typeDefinition;
      copy.setterParameterDefinitions = new LinkedHashMap<>(setterParameterDefinitions);
      return copy;
    }

    public Builder withNamespace(String namespace) {
      Builder copy = copy();
      copy.namespace = namespace;
      return copy;
    }

    public Builder withIdentifier(String identifier) {
      Builder copy = copy();
      copy.identifier = identifier;
      return copy;
    }

    public Builder withTypeDefinition(TypeDefinition<?> typeDefinition) {
      Builder copy = copy();
      copy.typeDefinition = typeDefinition;
      return copy;
    }

    public Builder withSetterParameterDefinition(String setter, AttributeDefinition definition) {
      Builder copy = copy();
      copy.setterParameterDefinitions.put(setter, definition);
      return copy;
    }

    public ComponentBuildingDefinition build() {
      return new ComponentBuildingDefinition(this);
    }
  }
}
