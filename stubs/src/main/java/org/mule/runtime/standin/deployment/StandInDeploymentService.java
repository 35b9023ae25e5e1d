// Stand-in for the host's deployment service: keeps the deployed applications in deployment order.
package org.mule.runtime.standin.deployment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class StandInDeploymentService implements DeploymentService {

  private final List<Application> applications = new CopyOnWriteArrayList<>();

  public void deploy(Application application) {
    if (findApplication(application.getArtifactName()) != null) {
      throw new IllegalStateException("Application '" + application.getArtifactName() + "' is already deployed");
    }
    applications.add(application);
  }

  @Override
  public List<Application> getApplications() {
    return new ArrayList<>(applications);
  }

  @Override
  public Application findApplication(String appName) {
    for (Application application : applications) {
      if (application.getArtifactName().equals(appName)) {
        return application;
      }
    }
    return null;
  }
}
