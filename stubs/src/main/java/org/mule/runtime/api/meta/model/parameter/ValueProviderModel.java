// Stand-in for the host extension model: the value provider of a parameter.
package org.mule.runtime.api.meta.model.parameter;

public interface ValueProviderModel {

  String getProviderId();

  boolean isOpen();

  boolean requiresConfiguration();

  boolean requiresConnection();
}
