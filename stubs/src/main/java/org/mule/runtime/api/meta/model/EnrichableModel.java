// Stand-in for the host extension model: a model that carries model properties.
package org.mule.runtime.api.meta.model;

import java.util.Optional;
import java.util.Set;

public interface EnrichableModel {

  Set<ModelProperty> getModelProperties();

  default <T extends ModelProperty> Optional<T> getModelProperty(Class<T> type) {
    return getModelProperties().stream().filter(type::isInstance).map(type::cast).findFirst();
  }
}
