/*
 * Polls a connectivity trigger as a Mule polling source. doStart opens a connection from the
 * context's provider. Each poll then fetches trigger pages, starting from the stored watermark or
 * an initial one supplied by the connection, and follows next-page data until none remains or the
 * source is stopping. Each page item becomes a Result holding raw content, media type and
 * attributes, tagged with the item's identity and watermark so the runtime can deduplicate items
 * and advance the watermark. poll and doStop share the connection field, and poll relies on
 * doStart having run. An expired token is reported to the runtime as a connection exception and
 * ends the poll; other failures are thrown.
 */
package org.mule.runtime.extension.ic.internal.runtime.source;

import com.garletia.connectivity.mule.api.Content;
import com.garletia.connectivity.mule.api.operation.OperationResult;
import com.garletia.connectivity.mule.api.operation.ResultError;
import com.garletia.connectivity.mule.api.trigger.NextData;
import com.garletia.connectivity.mule.api.trigger.TriggerItem;
import com.garletia.connectivity.mule.api.trigger.TriggerPage;
import com.garletia.connectivity.mule.persistence.model.MuleSourceSerializableModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.PollContext;
import org.mule.runtime.extension.api.runtime.source.PollingSource;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.mule.runtime.extension.api.runtime.source.SourceFactoryContext;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;
import org.mule.runtime.extension.ic.internal.utils.ContentExtractorUtils;
import org.mule.runtime.extension.ic.internal.utils.SystemNanoTimeClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of a PollingSource for UC
 */
public class ConnectivityPollingSource extends PollingSource<Object, Object> {

  protected static final Logger LOGGER = LoggerFactory.getLogger(ConnectivityPollingSource.class);

  private final MuleSourceSerializableModel model;
  private final ConnectionProvider<?> connectionProvider;
  /**
   * Flat map from parameter name to value, built once; group names are dropped, so when two groups
   * share a parameter name only the last value seen is kept.
   */
  private final Map<String, Object> parameters;

  private Connection connection;

  public ConnectivityPollingSource(SourceFactoryContext ctx, MuleSourceSerializableModel model) {
    this.model = model;
    // Construction fails at once when the context offers no connection provider.
    this.connectionProvider = ctx.getConnectionProvider().orElseThrow(() -> new IllegalArgumentException("UC Sources require connection providers"));
    this.parameters = new HashMap<>();
    ctx.getParameterization().forEachParameter((group, param, value) -> parameters.put(param.getName(), value));
  }

  @Override
  protected void doStart() throws MuleException {
    LOGGER.debug("model_ref={} status={}", this.getModelReference(), "started");
    // This one connection is kept for the life of the source and reused by each poll.
    this.connection = (Connection) connectionProvider.connect();
  }

  @Override
  protected void doStop() {
    LOGGER.debug("model_ref={} status={}", this.getModelReference(), "stopped");
    // The null check covers a stop without a successful start; clearing the field turns a second
    // stop into a no-op.
    if (connection != null) {
      ((ConnectionProvider<Connection>) connectionProvider).disconnect(connection);
      connection = null;
    }
  }

  @Override
  public void poll(PollContext<Object, Object> context) {
    SystemNanoTimeClock pollClock = SystemNanoTimeClock.start();
    // Returns before touching the connection when the runtime is already stopping; the finally log
    // is skipped in that case.
    if (context.isSourceStopping()) {
      return;
    }

    try {
      // Set on each poll so the runtime compares watermarks with the connection's rules for this
      // model.
      context.setWatermarkComparator((a, b) -> connection.compareWatermarks(model, a, b));
      // With no stored watermark, the connection derives one from the model and parameters; the
      // getInitialWatermark checkpoint is logged even when a stored watermark was found.
      Serializable currentWatermark =
          (Serializable) context.getWatermark().orElseGet(() -> connection.getInitialWatermark(model, parameters));
      LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}",
          this.getModelReference(), "getInitialWatermark", "success", pollClock.elapsedMs());

      OperationResult<TriggerPage> result = connection.executeTrigger(this.model, currentWatermark, parameters);
      Optional<NextData> nextData = processResultAndGetNextData(result, context, pollClock);

      LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}",
          this.getModelReference(), "executeTrigger", "success", pollClock.elapsedMs());

      // Stops when the source is stopping, when token expiry returned empty, or when the next data
      // has no page; three pages mean one executeTrigger and two next-page calls.
      while (!context.isSourceStopping() && nextData.isPresent() && nextData.get().getNextPage().isPresent()) {
        result = connection.executeTriggerNextPage(this.model, nextData.get());
        nextData = processResultAndGetNextData(result, context, pollClock);
        LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}",
            this.getModelReference(), "executeTriggerNextPage", "success", pollClock.elapsedMs());
      }
    } finally {
      // Logged in finally, so a poll that throws still records the poll checkpoint with status
      // success.
      LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}",
          this.getModelReference(), "poll", "success", pollClock.elapsedMs());
    }
  }

  @Override
  public void onRejectedItem(Result<Object, Object> result, SourceCallbackContext sourceCallbackContext) {
    // Rejected items are only logged and are not retried.
    LOGGER.warn("model_ref={} message=\"{}\"", this.getModelReference(), String.format("Item rejected: %s", result.getOutput()));
  }

  private Optional<NextData> processResultAndGetNextData(OperationResult<TriggerPage> result, PollContext<Object, Object> context, SystemNanoTimeClock pollClock) {
    try {
      TriggerPage page = extractSuccessfulResult(result, pollClock);
      acceptAllItems(page, context);
      return Optional.of(page.getNextData());
    } catch (AccessTokenExpiredException e) {
      context.onConnectionException(new ConnectionException(e));
      return Optional.empty();
    }
  }

  private void acceptAllItems(TriggerPage page, PollContext<Object, Object> context) {
    for (TriggerItem pageItem : page.getItems()) {
      // When the runtime reports it is stopping, the loop ends early and the rest of the page's
      // items are not offered.
      PollContext.PollItemStatus status = context.accept(pollItem -> {
        Content content = (Content) pageItem.getValue();
        Result<Object, Object> result = Result
            .builder()
            .output(ContentExtractorUtils.getRawValue(content))
            .mediaType(ContentExtractorUtils.getMediaType(content))
            .attributes(ContentExtractorUtils.getOutputAttributes(content))
            .build();

        // The item's identity serves as the poll item id and its watermark must be Serializable,
        // or the cast fails.
        pollItem.setResult(result).setId(pageItem.getIdentity()).setWatermark((Serializable) pageItem.getWatermark());
      });

      if (status == PollContext.PollItemStatus.SOURCE_STOPPING) {
        return;
      }
    }
  }

  private <T> T extractSuccessfulResult(OperationResult<T> result, SystemNanoTimeClock pollClock) {
    if (result.isSuccess()) {
      return result.getValue();
    }

    // Expiry is checked before the generic error path so it ends up in
    // processResultAndGetNextData's connection-exception branch instead of failing the poll.
    if (connection.isTokenExpired(result)) {
      LOGGER.error("model_ref={} checkpoint={} status={} duration_ms={}",
          this.getModelReference(), "executeTrigger", "token_expired", pollClock.elapsedMs());
      throw new AccessTokenExpiredException();
    }

    ResultError error = Connection.getErrorCauseIfUncheckedError(result.getErrorValue());
    Object errorValue = error.getValue();
    // An error without a description is reported as "Unknown".
    String errorDescription = (String) error.getDescription().orElse("Unknown");
    I18nMessage message = I18nMessageFactory.createStaticMessage("Polling operation failed: %s\n Cause: %s", errorValue, errorDescription);

    // The checkpoint reads executeTrigger even when a next-page request failed.
    LOGGER.error("model_ref={} checkpoint={} duration_ms={} message=\"{}\"",
        this.getModelReference(), "executeTrigger", pollClock.elapsedMs(), message);
    throw new MuleRuntimeException(message);
  }

  private String getModelReference() {
    // Fallback label used in logs when the model has no reference.
    return (String) model.getModelReference().orElse("no-model-reference");
  }
}
