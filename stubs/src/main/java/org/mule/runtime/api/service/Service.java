// Stand-in for the host's service contract: a named service of the container.
package org.mule.runtime.api.service;

public interface Service {

  default String getName() {
    return getClass().getSimpleName();
  }
}
