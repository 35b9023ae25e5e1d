// Stand-in for the host's extension-model declaration: collects an extension's namespace, operations, global elements
// and component annotations, and builds an unmodifiable ExtensionModel.
package org.mule.runtime.extension.api.model;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.meta.model.ExtensionModel;

public class ExtensionModelBuilder {

  private final String name;
  private String namespace;
  private String namespaceUri;
  private final Map<String, List<String>> operations = new LinkedHashMap<>();
  private final Map<String, List<String>> globalElements = new LinkedHashMap<>();
  private final List<String> componentAnnotations = new ArrayList<>();

  public ExtensionModelBuilder(String name) {
    this.name = name;
  }

  public ExtensionModelBuilder withNamespace(String namespace, String namespaceUri) {
    this.namespace = namespace;
    this.namespaceUri = namespaceUri;
    return this;
  }

  public ExtensionModelBuilder withOperation(String name, String... parameters) {
    declare(operations, name, parameters);
    return this;
  }

  public ExtensionModelBuilder withGlobalElement(String name, String... parameters) {
    declare(globalElements, name, parameters);
    return this;
  }

  public ExtensionModelBuilder withComponentAnnotation(String name) {
    componentAnnotations.add(name);
    return this;
  }

  private static void declare(Map<String, List<String>> into, String name, String... parameters) {
    into.put(name, unmodifiableList(new ArrayList<>(asList(parameters))));
  }

  public ExtensionModel build() {
    final Map<String, List<String>> builtOperations = unmodifiableMap(new LinkedHashMap<>(operations));
    final Map<String, List<String>> builtGlobalElements = unmodifiableMap(new LinkedHashMap<>(globalElements));
    final List<String> builtAnnotations = unmodifiableList(new ArrayList<>(componentAnnotations));
    final String builtNamespace = namespace;
    final String builtNamespaceUri = namespaceUri;
    return new ExtensionModel() {

      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getNamespace() {
        return builtNamespace;
      }

      @Override
      public String getNamespaceUri() {
        return builtNamespaceUri;
      }

      @Override
      public Map<String, List<String>> getOperations() {
        return builtOperations;
      }

      @Override
      public Map<String, List<String>> getGlobalElements() {
        return builtGlobalElements;
      }

      @Override
      public List<String> getComponentAnnotations() {
        return builtAnnotations;
      }

      @Override
      public String toString() {
        return "ExtensionModel{" + name + ", namespace=" + builtNamespace + ", operations=" + builtOperations
            + ", globalElements=" + builtGlobalElements + ", componentAnnotations=" + builtAnnotations + "}";
      }
    };
  }
}
