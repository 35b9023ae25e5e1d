// Stand-in for the host's deployment service.
package org.mule.runtime.module.launcher;

import org.mule.runtime.module.deployment.api.DeploymentService;

public class SimpleDeploymentService implements DeploymentService {
}
