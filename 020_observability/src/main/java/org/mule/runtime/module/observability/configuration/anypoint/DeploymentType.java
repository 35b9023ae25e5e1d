package org.mule.runtime.module.observability.configuration.anypoint;

/**
 * The platform deployments whose metadata is resolved.
 */
enum DeploymentType {
  CLOUDHUB, RTF
}
