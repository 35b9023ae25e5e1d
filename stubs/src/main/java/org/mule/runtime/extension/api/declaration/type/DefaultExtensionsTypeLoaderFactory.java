// Stand-in for the host extension API: creates the type loader that turns Java classes into metadata types.
package org.mule.runtime.extension.api.declaration.type;

public class DefaultExtensionsTypeLoaderFactory {

  public ClassTypeLoader createTypeLoader(ClassLoader classLoader) {
    return new ClassTypeLoader(classLoader);
  }
}
