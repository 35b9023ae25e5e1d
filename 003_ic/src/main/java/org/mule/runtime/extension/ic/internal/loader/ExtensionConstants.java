/*
 * Holds string constants shared across the module: the loader id, a path key, and the prefix for
 * extension namespaces.
 */
package org.mule.runtime.extension.ic.internal.loader;

public final class ExtensionConstants {

  private ExtensionConstants() {}

  public static final String CONNECTIVITY_EXTENSION_MODEL_ID = "interpreted-connectivity";
  public static final String MODULE_PATH = "modulePath";
  public static final String EXTENSION_NAMESPACE_PREFIX = "http://www.mulesoft.org/schema/connectivity/";

}
