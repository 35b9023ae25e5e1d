// Stand-in for the host extension API: a loader of extension models, chosen by id.
package org.mule.runtime.extension.api.loader;

import org.mule.runtime.api.meta.model.ExtensionModel;

public abstract class ExtensionModelLoader {

  public abstract String getId();

  /** Loads the model; then runs the validators the loader registered on the context. */
  public final ExtensionModel loadExtensionModel(ExtensionLoadingContext context) {
    configureContextBeforeDeclaration(context);
    ExtensionModel model = declareExtension(context);
    for (ExtensionModelValidator validator : context.getCustomValidators()) {
      validator.validate(model);
    }
    return model;
  }

  protected void configureContextBeforeDeclaration(ExtensionLoadingContext context) {}

  protected abstract ExtensionModel declareExtension(ExtensionLoadingContext context);
}
