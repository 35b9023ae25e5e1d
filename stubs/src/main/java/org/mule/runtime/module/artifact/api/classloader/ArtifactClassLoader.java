// Stand-in for the host's class loader of an artifact.
package org.mule.runtime.module.artifact.api.classloader;

public interface ArtifactClassLoader {

  ClassLoader getClassLoader();
}
