/*
 * Exposes the connectivity service the container injects into the field; the getter returns null
 * if injection has not happened.
 */
package org.mule.runtime.extension.ic.internal.runtime.interpreter;

import com.garletia.connectivity.mule.api.MuleConnectivityService;

import jakarta.inject.Inject;

/**
 * Service component to provide a {@link MuleConnectivityService} instance.
 */
public class ModelInterpreterProvider {

  @Inject
  private MuleConnectivityService muleConnectivityService;

  public MuleConnectivityService getMuleConnectivityService() {
    return muleConnectivityService;
  }

}
