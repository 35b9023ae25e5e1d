// Stand-in for the host's extension model: a loaded extension (name, configurations, errors) and, for extensions that
// add XML elements, their namespace, operations and global elements (each with its parameter names) and the annotations
// they add to other components.
package org.mule.runtime.api.meta.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.api.meta.model.config.ConfigurationModel;
import org.mule.runtime.api.meta.model.error.ErrorModel;

public interface ExtensionModel extends EnrichableModel {

  String getName();

  default String getDescription() {
    return "";
  }

  default String getVendor() {
    return null;
  }

  default Category getCategory() {
    return null;
  }

  default XmlDslModel getXmlDslModel() {
    return null;
  }

  default List<ConfigurationModel> getConfigurationModels() {
    return Collections.emptyList();
  }

  default Set<ErrorModel> getErrorModels() {
    return Collections.emptySet();
  }

  default Set<String> getSupportedJavaVersions() {
    return Collections.emptySet();
  }

  default Set<ModelProperty> getModelProperties() {
    return Collections.emptySet();
  }

  default String getNamespace() {
    return null;
  }

  default String getNamespaceUri() {
    return null;
  }

  default Map<String, List<String>> getOperations() {
    return Collections.emptyMap();
  }

  default Map<String, List<String>> getGlobalElements() {
    return Collections.emptyMap();
  }

  default List<String> getComponentAnnotations() {
    return Collections.emptyList();
  }
}
