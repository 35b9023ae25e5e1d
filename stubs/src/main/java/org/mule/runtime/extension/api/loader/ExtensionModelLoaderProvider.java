// Stand-in for the host extension API: the service (found through ServiceLoader) that offers extension model loaders.
package org.mule.runtime.extension.api.loader;

import java.util.Set;

public interface ExtensionModelLoaderProvider {

  Set<ExtensionModelLoader> getExtensionModelLoaders();
}
