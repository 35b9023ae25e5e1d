// Stand-in for the host's service contract through which a part hands the host an extension model.
package org.mule.runtime.extension.api.provider;

import org.mule.runtime.api.meta.model.ExtensionModel;

public interface RuntimeExtensionModelProvider {

  ExtensionModel createExtensionModel();
}
