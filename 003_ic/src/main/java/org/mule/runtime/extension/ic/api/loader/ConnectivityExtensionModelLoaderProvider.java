/*
 * Hands the runtime one connectivity extension model loader through the service registered in the
 * module declaration.
 */
package org.mule.runtime.extension.ic.api.loader;

import java.util.Collections;
import java.util.Set;

import org.mule.runtime.extension.api.loader.ExtensionModelLoader;
import org.mule.runtime.extension.api.loader.ExtensionModelLoaderProvider;
import org.mule.runtime.extension.ic.internal.loader.ConnectivityExtensionModelLoader;

public class ConnectivityExtensionModelLoaderProvider implements ExtensionModelLoaderProvider {

  @Override
  public Set<ExtensionModelLoader> getExtensionModelLoaders() {
    // A new loader is built on every call, and the returned set is immutable.
    return Collections.singleton(new ConnectivityExtensionModelLoader());
  }
}
