// Stand-in for the host's deployment service: the deployed applications.
package org.mule.runtime.module.deployment.api;

import java.util.List;

import org.mule.runtime.deployment.model.api.application.Application;

public interface DeploymentService {

  /** @return the deployed applications, in deployment order. */
  List<Application> getApplications();

  /** @return the deployed application with that name, or null. */
  Application findApplication(String appName);
}
