// Stand-in for the host's class loader of a deployable artifact: a URL class loader that knows its descriptor.
package org.mule.runtime.module.artifact.api.classloader;

import java.net.URL;
import java.net.URLClassLoader;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

public class MuleDeployableArtifactClassLoader extends URLClassLoader {

  private final ArtifactDescriptor artifactDescriptor;

  public MuleDeployableArtifactClassLoader(ArtifactDescriptor artifactDescriptor, URL[] urls, ClassLoader parent) {
    super(urls, parent);
    this.artifactDescriptor = artifactDescriptor;
  }

  public ArtifactDescriptor getArtifactDescriptor() {
    return artifactDescriptor;
  }
}
