// Stand-in for the host's service descriptor model (the contents of a service's mule-artifact.json).
package org.mule.runtime.api.deployment.meta;

public class MuleServiceModel {

  private final String name;

  public MuleServiceModel(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
