// Stand-in for the host's deployment service (its applications are added by the troubleshooting work).
package org.mule.runtime.module.deployment.api;

public interface DeploymentService {
}
