// Stand-in for the host's artifact lifecycle listener contract.
package org.mule.sdk.api.artifact.lifecycle;

public interface ArtifactLifecycleListener {
}
