// Stand-in for the host's registry of artifact resources, handed to container service providers.
package org.mule.runtime.module.deployment.impl.internal;

public class MuleArtifactResourcesRegistry {
}
