// Stand-in for the host's context of a started artifact: its registry.
package org.mule.runtime.deployment.model.api.artifact;

import org.mule.runtime.api.artifact.Registry;

public interface ArtifactContext {

  Registry getRegistry();
}
