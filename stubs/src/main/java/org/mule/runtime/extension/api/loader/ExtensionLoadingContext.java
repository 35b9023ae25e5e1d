// Stand-in for the host extension API: what a loader is given: the artifact's class loader and named parameters
// (for example the path of the model file), plus the validators the loader adds.
package org.mule.runtime.extension.api.loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ExtensionLoadingContext {

  private final ClassLoader extensionClassLoader;
  private final Map<String, Object> parameters = new HashMap<>();
  private final List<ExtensionModelValidator> customValidators = new ArrayList<>();

  public ExtensionLoadingContext(ClassLoader extensionClassLoader, Map<String, Object> parameters) {
    this.extensionClassLoader = extensionClassLoader;
    this.parameters.putAll(parameters);
  }

  public ClassLoader getExtensionClassLoader() {
    return extensionClassLoader;
  }

  @SuppressWarnings("unchecked")
  public <T> Optional<T> getParameter(String key) {
    return Optional.ofNullable((T) parameters.get(key));
  }

  public void addCustomValidators(Collection<ExtensionModelValidator> validators) {
    customValidators.addAll(validators);
  }

  public List<ExtensionModelValidator> getCustomValidators() {
    return customValidators;
  }
}
