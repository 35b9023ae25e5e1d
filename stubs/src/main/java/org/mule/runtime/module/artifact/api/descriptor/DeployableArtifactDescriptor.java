// Stand-in for the host's descriptor of a deployable artifact: name, id, type and deployment properties.
package org.mule.runtime.module.artifact.api.descriptor;

import java.util.Optional;
import java.util.Properties;

import org.mule.runtime.api.artifact.ArtifactType;

public class DeployableArtifactDescriptor extends ArtifactDescriptor {

  private final ArtifactType artifactType;
  private Properties deploymentProperties;

  public DeployableArtifactDescriptor(String name, ArtifactType artifactType) {
    super(name);
    this.artifactType = artifactType;
  }

  public ArtifactType getArtifactType() {
    return artifactType;
  }

  public String getDescriptorId() {
    return artifactType.getArtifactTypeAsString() + "-" + getName();
  }

  public Optional<Properties> getDeploymentProperties() {
    return Optional.ofNullable(deploymentProperties);
  }

  public void setDeploymentProperties(Properties deploymentProperties) {
    this.deploymentProperties = deploymentProperties;
  }
}
