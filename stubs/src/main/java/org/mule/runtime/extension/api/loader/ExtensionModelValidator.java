// Stand-in for the host extension API: checks a loaded extension model.
package org.mule.runtime.extension.api.loader;

import org.mule.runtime.api.meta.model.ExtensionModel;

public interface ExtensionModelValidator {

  void validate(ExtensionModel model);
}
