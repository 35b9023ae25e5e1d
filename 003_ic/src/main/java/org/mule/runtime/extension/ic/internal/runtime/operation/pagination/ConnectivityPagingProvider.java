/*
 * Runs a connectivity operation as a Mule paging provider, one page per getPage call. The first
 * call resolves streamed parameters, removes the excluded ones and runs the operation. Later calls
 * follow the stored next-page token and return an empty list once no token remains. The latest
 * page result is the only state kept between calls, so calls must run in order on one instance.
 * Each page item is read as Content and its stream turned into a string typed value, using the
 * media type's charset or the platform default. Failures are logged with their checkpoint and
 * elapsed time, then rethrown as runtime exceptions.
 */
package org.mule.runtime.extension.ic.internal.runtime.operation.pagination;

import com.garletia.connectivity.mule.api.Content;
import com.garletia.connectivity.mule.api.Page;
import com.garletia.connectivity.mule.api.operation.OperationResult;
import com.garletia.connectivity.mule.api.operation.ResultError;
import com.garletia.connectivity.mule.persistence.model.MuleOperationSerializableModel;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.ExecutionContext;
import org.mule.runtime.extension.api.runtime.streaming.PagingProvider;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;
import org.mule.runtime.extension.ic.internal.utils.Constants;
import org.mule.runtime.extension.ic.internal.utils.ContentExtractorUtils;
import org.mule.runtime.extension.ic.internal.utils.ParameterUtils;
import org.mule.runtime.extension.ic.internal.utils.StreamingParameterUtils;
import org.mule.runtime.extension.ic.internal.utils.StreamingUtils;
import org.mule.runtime.extension.ic.internal.utils.SystemNanoTimeClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code PagingProvider} implementation.
 *
 */
public class ConnectivityPagingProvider implements PagingProvider<Connection, TypedValue<String>> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectivityPagingProvider.class);

  private final ExpressionLanguage expressionLanguage;

  private final ExecutionContext<OperationModel> executionContext;
  private final MuleOperationSerializableModel model;
  /**
   * Holds the most recent page result; null means no page has been fetched yet, which is how
   * getPage tells the first call from later ones.
   */
  private OperationResult<Page<?>> pageOperationResult = null;

  /**
   * Creates a new instance of a {@code ConnectivityPagingProvider}.
   *
   * @param executionContext The execution context for this provider.
   * @param muleOperationSerializableModel The operation model.
   * @param expressionLanguage The expression language that reads streamed parameters.
   */
  public ConnectivityPagingProvider(final ExecutionContext<OperationModel> executionContext,
      MuleOperationSerializableModel muleOperationSerializableModel, ExpressionLanguage expressionLanguage) {
    this.expressionLanguage = expressionLanguage;
    this.executionContext = executionContext;
    this.model = muleOperationSerializableModel;
  }

  @Override
  public List<TypedValue<String>> getPage(Connection connection) {
    // Used only as a log tag; when the model has no reference, the model name is used instead.
    final String operationRef = (String) model.getModelReference().orElse(model.getName());
    // Started before any work so each logged duration, including the one on failure, covers the
    // whole call.
    final SystemNanoTimeClock pageClock = SystemNanoTimeClock.start();

    // Declared outside the try so the catch block can name the checkpoint that failed; it stays
    // false for next-page calls.
    boolean isFirstPage = false;

    try {
      if (this.pageOperationResult == null) {
        isFirstPage = true;
        // Resolve Streaming parameters
        Map<String, Object> resolvedParameters =
            StreamingParameterUtils.resolveStreamingParameters(executionContext.getParameters(),
                                                               expressionLanguage);
        LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}", operationRef,
            "resolveStreamingParameters", "success", pageClock.elapsedMs());

        // Removing the excluded names after resolution means they never reach executeOperation.
        resolvedParameters = ParameterUtils.removeParameters(resolvedParameters,
                                                             Constants.OPERATION_PARAMETERS_EXCLUSION_LIST);
        // Start paging
        this.pageOperationResult =
            connection.executeOperation(this.model, resolvedParameters)
            .map(p -> (Page<?>) p);
      } else {
        // An empty list marks the end of paging; the stored result is left as it is, so any
        // further call also returns an empty list.
        if (!hasNextPage(this.pageOperationResult)) {
          return List.of();
        }
        // orElseThrow does not fire here because hasNextPage has just confirmed the token is
        // present; the cast widens the page type to match the field.
        this.pageOperationResult = connection.executeOperationNextPage(this.model,
                this.pageOperationResult.getValue().getNextPage().orElseThrow())
            .map(p -> (Page<?>) p);
      }

      // A failed result makes transformToResult throw a RuntimeException, which the catch below
      // logs again and rewraps.
      return transformToResult(operationRef, this.pageOperationResult, isFirstPage, pageClock);
    } catch (Exception e) {
      // Prefers the cause's message; a RuntimeException from transformToResult has no cause, so
      // its own message is used.
      final String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
      LOGGER.error("model_ref={} checkpoint={} duration_ms={} message=\"{}\"",
          operationRef, isFirstPage ? "executeOperation" : "executeOperationNextPage", pageClock.elapsedMs(),
          errorMessage, e);
      // The new exception's cause is e's cause rather than e, and it is null when e had none.
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(errorMessage), e.getCause());
    }
  }

  @Override
  public Optional<Integer> getTotalResults(Connection connection) {
    // The total count is not known ahead of time, so none is reported.
    return Optional.empty();
  }

  @Override
  public void close(Connection connection) throws MuleException {}

  /**
   * True when the page carries a token for a following page.
   */
  private boolean hasNextPage(OperationResult<? extends Page<?>> pageResult) {
    return pageResult.getValue().getNextPage().isPresent();
  }

  private List<TypedValue<String>> transformToResult(String operationRef, OperationResult<Page<?>> pageOperationResult, boolean isFirstPage, SystemNanoTimeClock pageClock) {
    // On failure, the error is unwrapped through getErrorCauseIfUncheckedError and its description
    // is appended on a new line of the message.
    if (!pageOperationResult.isSuccess()) {
      ResultError errorValue = Connection.getErrorCauseIfUncheckedError(pageOperationResult.getErrorValue());
      String errorMessage = "Failed to extract the result of the operation: " + errorValue + System.lineSeparator() + "Cause: "
              + errorValue.getDescription() + System.lineSeparator();
      LOGGER.error("model_ref={} checkpoint={} duration_ms={} message=\"{}\"",
          operationRef, isFirstPage ? "executeOperation" : "executeOperationNextPage",
          pageClock.elapsedMs(), errorMessage);
      throw new RuntimeException(errorMessage);
    }

    if (isFirstPage) {
      LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}",
          operationRef, "executeOperation", "success", pageClock.elapsedMs());
    } else {
      LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}",
          operationRef, "executeOperationNextPage", "success", pageClock.elapsedMs());
    }

    // Items are converted in order, so each value keeps its position from the page; an item that
    // is not Content fails the cast, and getPage catches that.
    List<?> items = pageOperationResult.getValue().getItems();
    List<TypedValue<String>> resultList = new ArrayList<>();

    for (Object item : items) {
      MediaType mediaType = ContentExtractorUtils.getMediaType((Content) item);
      InputStream stream = ContentExtractorUtils.getRawValue((Content) item);
      // Uses the charset declared on the media type, or the JVM default when there is none.
      Charset charset = mediaType.getCharset().orElse(Charset.defaultCharset());
      resultList.add(StreamingUtils.consumeStreamAndClose(stream, mediaType, charset));
    }

    return resultList;
  }
}
