// Stand-in for the host's deployed application: its name, its context (null until started) and its class loader.
package org.mule.runtime.deployment.model.api.application;

import org.mule.runtime.deployment.model.api.artifact.ArtifactContext;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public interface Application {

  String getArtifactName();

  ArtifactContext getArtifactContext();

  ArtifactClassLoader getArtifactClassLoader();
}
