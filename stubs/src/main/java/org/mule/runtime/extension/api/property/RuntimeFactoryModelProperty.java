// Stand-in for the host's record of a component's run-time parts: the model walk attaches each factory or
// resolver a parser hands out (connection provider factory, executor factory, source factory, value
// provider factory, metadata resolvers) to the model it belongs to, where the host finds it by kind.
package org.mule.runtime.extension.api.property;

import java.util.Optional;

import org.mule.runtime.api.meta.model.EnrichableModel;
import org.mule.runtime.api.meta.model.ModelProperty;

public class RuntimeFactoryModelProperty<T> implements ModelProperty {

  private final Class<T> kind;
  private final T factory;

  public RuntimeFactoryModelProperty(Class<T> kind, T factory) {
    this.kind = kind;
    this.factory = factory;
  }

  public Class<T> getKind() {
    return kind;
  }

  public T getFactory() {
    return factory;
  }

  public static <T> Optional<T> find(EnrichableModel model, Class<T> kind) {
    return model.getModelProperties().stream()
        .filter(p -> p instanceof RuntimeFactoryModelProperty && ((RuntimeFactoryModelProperty<?>) p).kind == kind)
        .map(p -> kind.cast(((RuntimeFactoryModelProperty<?>) p).factory))
        .findFirst();
  }

  @Override
  public String getName() {
    return "runtimeFactory:" + kind.getSimpleName();
  }
}
