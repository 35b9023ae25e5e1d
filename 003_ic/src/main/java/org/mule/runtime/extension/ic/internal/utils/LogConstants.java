package org.mule.runtime.extension.ic.internal.utils;

/**
 * Templates and status tokens for structured key=value log messages.
 *
 * <p>Templates use SLF4J {} placeholders.
 */
public final class LogConstants {

  /**
   * Template with the model reference and a status token.
   */
  public static final String LOG_FORMAT = "model_ref={} status={}";

  /**
   * Template with the model reference and an error message.
   */
  public static final String LOG_FORMAT_ERROR_DETAIL = "model_ref={} message=\"{}\"";

  /**
   * Template with the model reference, checkpoint, status token and elapsed milliseconds.
   */
  public static final String LOG_FORMAT_WITH_DURATION = "model_ref={} checkpoint={} status={} duration_ms={}";

  /**
   * Template with the model reference, checkpoint, elapsed milliseconds and an error message.
   */
  public static final String LOG_FORMAT_ERROR_DETAIL_DURATION = "model_ref={} checkpoint={} duration_ms={} message=\"{}\"";

  /**
   * Value for the {@code status} field on success log lines.
   */
  public static final String STATUS_SUCCESS = "success";

  /**
   * Value for the {@code status} field on failure log lines.
   */
  public static final String STATUS_FAILURE = "failure";

  /**
   * Value for the {@code status} field when a token has expired.
   */
  public static final String STATUS_TOKEN_EXPIRED = "token_expired";

  /**
   * Value for the {@code status} field on lifecycle-start log lines.
   */
  public static final String STATUS_STARTED = "started";

  /**
   * Value for the {@code status} field on lifecycle-stop log lines.
   */
  public static final String STATUS_STOPPED = "stopped";

  private LogConstants() {
    // no instances
  }
}
