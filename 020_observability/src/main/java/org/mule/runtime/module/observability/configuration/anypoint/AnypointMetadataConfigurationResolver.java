/*
 * Resolves organization, root organization, environment and worker ids from JVM system properties
 * first and environment variables second. It returns them in a map with each value stored under
 * two keys. Each getter caches a non-null result in a field, so later calls on the same instance
 * reuse it. A null result is looked up again on the next call. getOrgId also records the
 * deployment type, CloudHub when the id comes from the system property and RTF when it comes from
 * the environment. The worker id step reads that type to decide whether to trim the id.
 */
package org.mule.runtime.module.observability.configuration.anypoint;

import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.MASTER_ORGANIZATION_ID;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.PROPERTY_CLOUDHUB_ORG_ID;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.PROPERTY_ENV_ID;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.RTF_APP_NAME_ENV_VAR;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.RTF_ENV_ID_ENV_VAR;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.RTF_MASTER_ORG_ID_ENV_VAR;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.RTF_ORG_ID_ENV_VAR;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.RTF_POD_NAME_ENV_VAR;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.RTF_ROOT_ORG_ID_ENV_VAR;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.RUNTIME_ID;
import static org.mule.runtime.module.observability.configuration.anypoint.AnypointMetadataConstants.WORKER_PREFIX;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Helper resolve dynamic data from the application Runtime to include in the global configuration.
 */
public final class AnypointMetadataConfigurationResolver {

  /**
   * @deprecated use {@link #MULE_ANYPOINT_ROOT_ORG_ID} instead.
   */
  @Deprecated
  public static final String ROOT_ORG_ID = "rootOrgId";

  /**
   * @deprecated use {@link #MULE_ANYPOINT_ORG_ID} instead.
   */
  @Deprecated
  public static final String ORG_ID = "orgId";

  /**
   * @deprecated use {@link #MULE_ANYPOINT_ENV_ID} instead.
   */
  @Deprecated
  public static final String ENV_ID = "envId";

  /**
   * @deprecated use {@link #MULE_CLOUDHUB_WORKER_ID} instead.
   */
  @Deprecated
  public static final String WORKER_ID = "workerId";

  /**
   * Each resolved value is written under both its deprecated short key and the matching dotted key
   * below.
   */
  public static final String MULE_ANYPOINT_ROOT_ORG_ID = "mule.anypoint.root.org.id";
  public static final String MULE_ANYPOINT_ORG_ID = "mule.anypoint.org.id";
  public static final String MULE_ANYPOINT_ENV_ID = "mule.anypoint.env.id";
  public static final String MULE_CLOUDHUB_WORKER_ID = "mule.cloudhub.worker.id";

  /**
   * Reads the process environment; the final field below is always set to this, so every
   * environment lookup goes through System.getenv.
   */
  private static final Function<String, String> DEFAULT_ENV_VARIABLE_RETRIEVER = System::getenv;

  private final Function<String, String> envVariableRetriever = DEFAULT_ENV_VARIABLE_RETRIEVER;

  /**
   * Lazily filled caches; null means not resolved yet, so a value that no source provides is
   * looked up again on every call.
   */
  private String runtimeId;
  private String orgId;
  private String masterOrgId;
  private String envId;
  /**
   * Written only inside getOrgId; it stays null when neither the system property nor the ORG_ID
   * variable is set.
   */
  private DeploymentType deploymentType;

  /**
   * Resolves Anypoint metadata information from the runtime environment. If any of the properties cannot be resolved, they will
   * not be included in the resulting map.
   *
   * @return A {@link Map} containing the Anypoint metadata information to be used in the global configuration for
   *         observability exporters.
   */
  public Map<String, String> resolveAnypointMetadata() {
    // A new map is built on each call; a value missing from every source leaves out both of its
    // keys, so the result may be empty.
    var globalConfiguration = new HashMap<String, String>();

    String masterOrgId = getMasterOrgId();
    if (masterOrgId != null) {
      globalConfiguration.put(ROOT_ORG_ID, masterOrgId);
      globalConfiguration.put(MULE_ANYPOINT_ROOT_ORG_ID, masterOrgId);
    }

    String orgId = getOrgId();
    if (orgId != null) {
      globalConfiguration.put(ORG_ID, orgId);
      globalConfiguration.put(MULE_ANYPOINT_ORG_ID, orgId);
    }

    String envId = getEnvId();
    if (envId != null) {
      globalConfiguration.put(ENV_ID, envId);
      globalConfiguration.put(MULE_ANYPOINT_ENV_ID, envId);
    }

    // This runs after getOrgId above, so the deployment type it depends on is already resolved
    // when an org id was found.
    String workerId = obfuscateWorkerId();
    if (workerId != null) {
      globalConfiguration.put(WORKER_ID, workerId);
      globalConfiguration.put(MULE_CLOUDHUB_WORKER_ID, workerId);
    }
    return globalConfiguration;
  }

  /**
   * The CloudHub system property wins over the ORG_ID variable, and the source that answers
   * decides the deployment type.
   */
  private String getOrgId() {
    if (orgId == null) {
      orgId = System.getProperty(PROPERTY_CLOUDHUB_ORG_ID);
      if (orgId != null) {
        deploymentType = DeploymentType.CLOUDHUB;
      } else {
        orgId = envVariableRetriever.apply(RTF_ORG_ID_ENV_VAR);
        if (orgId != null) {
          deploymentType = DeploymentType.RTF;
        }
      }
    }
    return orgId;
  }

  /**
   * Lookup order is the system property, then MASTER_ORG_ID, then ROOT_ORG_ID; the first non-null
   * value wins.
   */
  private String getMasterOrgId() {
    if (masterOrgId == null) {
      masterOrgId = System.getProperty(MASTER_ORGANIZATION_ID);
      if (masterOrgId == null) {
        masterOrgId = envVariableRetriever.apply(RTF_MASTER_ORG_ID_ENV_VAR);
      }
      if (masterOrgId == null) {
        masterOrgId = envVariableRetriever.apply(RTF_ROOT_ORG_ID_ENV_VAR);
      }
    }
    return masterOrgId;
  }

  /**
   * The system property is checked before the ENV_ID variable.
   */
  private String getEnvId() {
    if (envId == null) {
      envId = System.getProperty(PROPERTY_ENV_ID);
      if (envId == null) {
        envId = envVariableRetriever.apply(RTF_ENV_ID_ENV_VAR);
      }
    }
    return envId;
  }

  /**
   * Returns null when no org id is found, and then the worker id is returned untrimmed.
   */
  private DeploymentType getDeploymentType() {
    if (deploymentType == null) {
      // Resolving the org id also resolves the deployment type.
      getOrgId();
    }

    return deploymentType;
  }

  /**
   * From a worker id of the form [APP_NAME]-worker-xxxx-xxxxxxxx-xxxxx, we want to obtain: worker-xxxx-xxxxxxxx-xxxxx
   *
   * @return The worker id.
   */
  private String obfuscateWorkerId() {
    String workerId = getRuntimeId();
    // Trimming applies only to RTF; CloudHub or an unknown type returns the runtime id unchanged.
    if (getDeploymentType() == DeploymentType.RTF && workerId != null) {
      String appName = getRtfAppName();
      // For example, APP_NAME "orders" and id "orders-worker-1a2b" give substring(7), which is
      // "worker-1a2b".
      if (appName != null && workerId.startsWith(appName + "-")) {
        workerId = workerId.substring(appName.length() + 1);
      } else {
        // When APP_NAME is not set correctly, worker id has the format NAME-NAME-NAME-worker-xxxx-xxxxxxxx-xxxxx
        // From NAME-NAME-NAME-worker-xxxx-xxxxxxxx-xxxxx, we want to obtain : worker-xxxx-xxxxxxxx-xxxxx
        int pos = workerId.lastIndexOf("-");
        // Keeps only the text after the second-to-last hyphen, so "x-y-z" becomes "y-z". An id
        // with one hyphen, or with its last hyphen at index 0, is left unchanged.
        if (pos > 0) {
          pos = workerId.lastIndexOf("-", pos - 1);
          if (pos >= 0) {
            workerId = workerId.substring(pos + 1);
          }
        }
      }
    }
    return workerId;
  }

  /**
   * Order is runtime.id, then the "worker-" prefix plus worker.id, then POD_NAME, and the first
   * non-null value wins.
   */
  private String getRuntimeId() {
    if (runtimeId == null) {
      String rtId = System.getProperty(RUNTIME_ID);
      if (rtId != null) {
        runtimeId = rtId;
      } else {
        String workerId = System.getProperty(AnypointMetadataConstants.WORKER_ID);
        if (workerId != null) {
          // For example, worker.id "42" yields "worker-42".
          runtimeId = WORKER_PREFIX + workerId;
        }
      }
      if (runtimeId == null) {
        runtimeId = envVariableRetriever.apply(RTF_POD_NAME_ENV_VAR);
      }
    }
    return runtimeId;
  }

  /**
   * Not cached; the variable is read fresh on each call.
   */
  private String getRtfAppName() {
    return envVariableRetriever.apply(RTF_APP_NAME_ENV_VAR);
  }
}
