// Stand-in for the host's artifact descriptor: the name of an artifact.
package org.mule.runtime.module.artifact.api.descriptor;

public class ArtifactDescriptor {

  private final String name;

  public ArtifactDescriptor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
