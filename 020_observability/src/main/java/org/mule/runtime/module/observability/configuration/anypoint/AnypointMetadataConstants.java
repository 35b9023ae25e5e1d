package org.mule.runtime.module.observability.configuration.anypoint;

/**
 * Constants for Anypoint metadata.
 */
public final class AnypointMetadataConstants {

  /**
   * Not instantiable. Constants ending in _ENV_VAR name environment variables, and the other names
   * are system properties, except WORKER_PREFIX, which is prepended to worker.id. The lookup order
   * in AnypointMetadataConfigurationResolver decides which source wins.
   */
  private AnypointMetadataConstants() {}

  // Runtime and workers
  /**
   * Prefix of worker id
   */
  protected static final String WORKER_PREFIX = "worker-";

  /**
   * Property for org id in Cloudhub
   */
  protected static final String PROPERTY_CLOUDHUB_ORG_ID = "csorganization.id";

  /**
   * Property for the id of the master organization.
   */
  protected static final String MASTER_ORGANIZATION_ID = "master.organization.id";

  /**
   * Environment variable for org id in RTF
   */
  protected static final String RTF_ORG_ID_ENV_VAR = "ORG_ID";

  /**
   * Environment variable for the id of the master organization in RTF
   */
  protected static final String RTF_MASTER_ORG_ID_ENV_VAR = "MASTER_ORG_ID";

  /**
   * Environment variable used in RTF as a second option for the id of the root organization.
   */
  protected static final String RTF_ROOT_ORG_ID_ENV_VAR = "ROOT_ORG_ID";

  /**
   * Property for the id of the environment.
   */
  protected static final String PROPERTY_ENV_ID = "environment.id";

  /**
   * Environment variable for the id of the environment in RTF
   */
  protected static final String RTF_ENV_ID_ENV_VAR = "ENV_ID";

  /**
   * Environment variable for the pod name of runtime in RTF.
   */
  protected static final String RTF_POD_NAME_ENV_VAR = "POD_NAME";

  /**
   * Property of runtime id
   */
  protected static final String RUNTIME_ID = "runtime.id";

  /**
   * Property of worker id
   */
  protected static final String WORKER_ID = "worker.id";

  /**
   * Environment variable for name of RTF app
   */
  protected static final String RTF_APP_NAME_ENV_VAR = "APP_NAME";

}
