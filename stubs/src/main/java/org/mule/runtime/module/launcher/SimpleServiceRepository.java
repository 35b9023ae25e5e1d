// Stand-in for the host's service repository: the services the container created.
package org.mule.runtime.module.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.service.ServiceRepository;

public class SimpleServiceRepository implements ServiceRepository {

  private final List<Service> services;

  public SimpleServiceRepository(List<Service> services) {
    this.services = Collections.unmodifiableList(new ArrayList<>(services));
  }

  @Override
  public List<Service> getServices() {
    return services;
  }
}
