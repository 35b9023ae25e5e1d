/*
 * Runtime extension model provider, registered as a service in module-info, that hands back the
 * tracking extension model from TrackingEeExtensionModelProvider.
 */
package com.garletia.mule.runtime.tracking.api.extension;

import com.garletia.mule.runtime.tracking.api.extension.provider.TrackingEeExtensionModelProvider;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider;

@NoInstantiate
public final class TrackingEeRuntimeExtensionModelProvider implements RuntimeExtensionModelProvider {

  @Override
  public ExtensionModel createExtensionModel() {
    return TrackingEeExtensionModelProvider.getExtensionModel();
  }

}
