// Stand-in for the host's artifact type: the kinds of deployable artifacts and their names.
package org.mule.runtime.api.artifact;

public enum ArtifactType {

  APP("app"), DOMAIN("domain"), PLUGIN("plugin"), POLICY("policy"), SERVER_PLUGIN("server-plugin");

  private final String artifactTypeAsString;

  ArtifactType(String artifactTypeAsString) {
    this.artifactTypeAsString = artifactTypeAsString;
  }

  public String getArtifactTypeAsString() {
    return artifactTypeAsString;
  }
}
