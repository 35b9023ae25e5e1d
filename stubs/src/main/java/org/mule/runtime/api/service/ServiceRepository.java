// Stand-in for the host's service repository: the services the container started.
package org.mule.runtime.api.service;

import java.util.List;

public interface ServiceRepository {

  List<Service> getServices();
}
