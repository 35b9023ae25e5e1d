package org.mule.runtime.logging.otel.api.configuration;

/**
 * Contains constants for all configuration keys allowed by OpenTelemetry SignalsProvider
 */
public class OpenTelemetryLoggingConfigurationProperties {

  /**
   * Common prefix of every logging exporter configuration key.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER = "mule.openTelemetry.logging.exporter";
  /**
   * Every key is the common prefix plus a suffix, so ".enabled" gives
   * "mule.openTelemetry.logging.exporter.enabled"; changing the prefix renames all keys at once.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_ENABLED = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".enabled";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_LEVEL = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".level";
  /**
   * The configuration file location is split into two keys, one for the path and one for the file
   * name.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_CONFIGURATION_FILE_PATH =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".configurationFilePath";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_CONFIGURATION_FILE_NAME =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".configurationFileName";
  /**
   * This is a bare file name rather than a key, so it is not built from the prefix.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_DEFAULT_CONFIGURATION_FILE_NAME = "logging-exporter.conf";

  /**
   * The type of the exporter. e.g. OTLP
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TYPE = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".type";
  /**
   * The endpoint address to export logs
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_ENDPOINT = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".endpoint";
  /**
   * The compression to apply to the request body.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_COMPRESSION_TYPE =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".compression";
  /**
   * Enables TLS.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TLS_ENABLED =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.enabled";
  /**
   * The certificate strategy to use to verify with.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TLS_CERTIFICATES_STRATEGY =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.certificatesStrategy";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_HEADERS = MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".headers";

  /**
   * These keys give the TLS material by file location. The three base64 keys below take the ca,
   * cert and key as inline text instead, under the same .tls segment.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_CA_FILE_LOCATION =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.caFileLocation";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_CERT_FILE_LOCATION =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.certFileLocation";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_KEY_FILE_LOCATION =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.keyFileLocation";

  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_CA_BASE64 =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.caBase64";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_CERT_BASE64 =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.certBase64";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_KEY_BASE64 =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".tls.keyBase64";

  /**
   * Timeout of the request.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_TIMEOUT =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".timeout";
  /**
   * The multiplier applied to initialBackoff to increase it on each attempt.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BACKOFF_MULTIPLIER =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".backoff.multiplier";
  /**
   * The backoff applied after the first request fails.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_INITIAL_BACKOFF =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".backoff.initial";
  /**
   * The max value of backoff.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_MAX_BACKOFF =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".backoff.maximum";
  /**
   * Max attempts of retrying after a failed export.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BACKOFF_MAX_ATTEMPTS =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".backoff.maxAttempts";

  /**
   * This constant is deprecated but still public; removing it breaks any code that still refers to
   * it.
   */
  @Deprecated
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_METRICS_LOG_FREQUENCY =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".metricsLogFrequency";

  /**
   * The maximum size of a batch of exported records.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_MAX_BATCH_SIZE =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".batch.maxSize";
  /**
   * The capacity of the queue used to hold records before they are exported.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BATCH_QUEUE_SIZE =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".batch.queueSize";
  /**
   * The back pressure strategy to use.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_BATCH_BACKPRESSURE_STRATEGY =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".batch.backPressure.strategy";

  /**
   * The name of the deployment.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_SERVICE_NAME =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".resource.service.name";
  /**
   * The service namespace sits beside the service name under .resource.service.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_SERVICE_NAMESPACE =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".resource.service.namespace";
  /**
   * The container keys live under .resource.container, so they never collide with the service name
   * and namespace keys above, even though their last two segments match.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_RESOURCE_CONTAINER_SERVICE_NAME =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".resource.container.service.name";
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_RESOURCE_CONTAINER_SERVICE_NAMESPACE =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".resource.container.service.namespace";
  /**
   * A set of key-value pairs to configure the Resource associated to log signals
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_RESOURCE_ATTRIBUTES =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".resource.attributes";
  /**
   * Whether Anypoint metadata is included in the exported resource.
   */
  public static final String MULE_OPEN_TELEMETRY_LOGGING_EXPORTER_RESOURCE_INCLUDE_ANYPOINT_METADATA =
      MULE_OPEN_TELEMETRY_LOGGING_EXPORTER + ".resource.includeAnypointMetadata";

  private OpenTelemetryLoggingConfigurationProperties() {
    // prevent instantiation
  }
}
