/*
 * Runs one operation from its serialized model and reports the outcome through the host's
 * callback. It takes the connection provider from the execution's configuration and opens a
 * connection. Paginated operations get a paging provider. Other operations resolve streaming
 * parameters, drop excluded ones, call the connection, and turn the content into a result.
 * Failures are sorted into OAuth2 token expiry, typed errors matched to the component's error
 * models, passed-through ModuleExceptions, and other exceptions wrapped as CONNECTIVITY. The
 * connection is released in the finally block, and each checkpoint is logged with the time elapsed
 * since the start.
 */
package org.mule.runtime.extension.ic.internal.runtime.operation;

import com.garletia.connectivity.mule.api.Content;
import com.garletia.connectivity.mule.api.operation.OperationResult;
import com.garletia.connectivity.mule.api.operation.ResultError;
import com.garletia.connectivity.mule.persistence.model.MuleOperationSerializableModel;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.meta.model.error.ErrorModel;
import org.mule.runtime.api.meta.model.operation.OperationModel;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.connectivity.oauth.AccessTokenExpiredException;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.config.ConfigurationInstance;
import org.mule.runtime.extension.api.runtime.operation.CompletableComponentExecutor;
import org.mule.runtime.extension.api.runtime.operation.ExecutionContext;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.ic.internal.error.ConnectivityError;
import org.mule.runtime.extension.ic.internal.error.ConnectivityException;
import org.mule.runtime.extension.ic.internal.error.ConnectivityRuntimeException;
import org.mule.runtime.extension.ic.internal.error.ErrorTypeDefinitionFactory;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;
import org.mule.runtime.extension.ic.internal.runtime.operation.pagination.ConnectivityPagingProvider;
import org.mule.runtime.extension.ic.internal.utils.Constants;
import org.mule.runtime.extension.ic.internal.utils.ContentExtractorUtils;
import org.mule.runtime.extension.ic.internal.utils.ParameterUtils;
import org.mule.runtime.extension.ic.internal.utils.StreamingParameterUtils;
import org.mule.runtime.extension.ic.internal.utils.SystemNanoTimeClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CompletableComponentExecutor} which executes operations through an underlying {@link Connection}.
 */
public class OperationExecutor implements CompletableComponentExecutor<OperationModel> {

  private static final Logger LOGGER = LoggerFactory.getLogger(OperationExecutor.class);

  private final MuleOperationSerializableModel model;

  /**
   * Used to resolve streaming parameters and handed to the paging provider; it stays null unless
   * the container injects it.
   */
  @Inject
  private ExpressionLanguage expressionLanguage;

  public OperationExecutor(MuleOperationSerializableModel model) {
    this.model = model;
  }

  @Override
  public void execute(ExecutionContext<OperationModel> executionContext, ExecutorCallback executorCallback) {
    // One clock per execution, so every logged duration is cumulative from the start of this call,
    // not per step.
    SystemNanoTimeClock executionClock = SystemNanoTimeClock.start();
    // Logs use the model reference when present and otherwise the model name.
    String operationName = this.model.getModelReference().orElse(this.model.getName());
    ConnectionProvider<Connection> provider = null;
    Connection connection = null;
    try {
      // A missing configuration or connection provider makes orElseThrow throw
      // NoSuchElementException, which the generic catch reports as a CONNECTIVITY error.
      provider = executionContext.getConfiguration()
          .flatMap(ConfigurationInstance::<ConnectionProvider<Connection>>getConnectionProvider).orElseThrow();
      // A connection is opened even for paginated operations, whose paging provider is handed its
      // connections by the host; it is disconnected when the execution ends.
      connection = provider.connect();
      // The paging provider gets the execution context and the model, not the connection opened
      // above, and runs its page requests itself.
      if (this.model.isPaginated()) {
        executorCallback.complete(new ConnectivityPagingProvider(executionContext, this.model, expressionLanguage));
      } else {
        Map<String, Object> resolvedParameters =
            StreamingParameterUtils.resolveStreamingParameters(executionContext.getParameters(), expressionLanguage);
        LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}", operationName,
                     "resolveStreamingParameters", "success", executionClock.elapsedMs());
        // Excluded parameters are removed after streaming resolution, so they are never sent to
        // the connectivity service.
        resolvedParameters =
            ParameterUtils.removeParameters(resolvedParameters, Constants.OPERATION_PARAMETERS_EXCLUSION_LIST);
        OperationResult<?> result = connection.executeOperation(this.model, resolvedParameters);
        if (result.isSuccess()) {
          LOGGER.debug("model_ref={} checkpoint={} status={} duration_ms={}", operationName, "executeOperation", "success",
                       executionClock.elapsedMs());
          // A success value that is not Content raises ClassCastException, which the generic catch
          // below reports as a CONNECTIVITY error.
          Content content = (Content) result.getValue();
          executorCallback.complete(buildResult(content));
        } else {
          // Expiry is checked before general error mapping, so an OAuth2 error of kind "401"
          // becomes AccessTokenExpiredException instead of a mapped connectivity error.
          if (connection.isTokenExpired(result)) {
            LOGGER.error("model_ref={} checkpoint={} status={} duration_ms={}",
                         operationName, "executeOperation", "token_expired", executionClock.elapsedMs());
            executorCallback.error(new AccessTokenExpiredException());
          } else {
            LOGGER.error("model_ref={} checkpoint={} status={} duration_ms={}",
                         operationName, "executeOperation", "failure", executionClock.elapsedMs());
            handleOperationFailure(executionContext.getExtensionModel().getName(),
                                   operationName,
                                   result,
                                   executionContext.getComponentModel().getErrorModels(),
                                   executorCallback);
          }
        }
      }
    } catch (ModuleException e) {
      // ModuleExceptions already carry an error type and are forwarded unchanged instead of being
      // wrapped.
      LOGGER.error("model_ref={} checkpoint={} duration_ms={} message=\"{}\"",
                   operationName, "executeOperation", executionClock.elapsedMs(), e.getMessage(), e);
      executorCallback.error(e);
    } catch (Exception e) {
      LOGGER.error("model_ref={} checkpoint={} duration_ms={} message=\"{}\"",
                   operationName, "executeOperation", executionClock.elapsedMs(), e.getMessage(), e);
      // Any other failure, including the lookup and cast failures above, is wrapped with the
      // CONNECTIVITY error type and keeps the original as its cause.
      executorCallback.error(new ModuleException(e.getMessage(), ConnectivityError.CONNECTIVITY, e));
    } finally {
      // The connection is null when the provider lookup or connect failed, and then there is
      // nothing to release. Whenever it is non-null, provider is non-null too.
      if (connection != null) {
        provider.disconnect(connection);
      }
    }
  }

  /**
   * Output defaults to an empty string with media type ANY. Both are replaced only when the
   * content has a raw value, which takes the media type derived from the content.
   */
  private static Result<Object, Object> buildResult(Content content) {
    Result.Builder<Object, Object> builder = Result.builder();
    MediaType mediaType = ContentExtractorUtils.getMediaType(content);
    builder.output("");
    builder.mediaType(MediaType.ANY);
    content.getRawValue().ifPresent(rawVal -> {
      builder.output(rawVal);
      builder.mediaType(mediaType);
    });
    // Attributes are always set from the content, even when there is no raw value, and are typed
    // as Java objects.
    builder.attributes(ContentExtractorUtils.getOutputAttributes(content));
    builder.attributesMediaType(MediaType.APPLICATION_JAVA);

    return builder.build();
  }

  private void handleOperationFailure(String extensionName, String operationName, OperationResult<?> result,
                                      Set<ErrorModel> errorModels, ExecutorCallback executorCallback) {
    // An "__UNCHECKED" wrapper with a cause is unwrapped first, so the kind mapped below is the
    // cause's kind.
    final ResultError errorValue = Connection.getErrorCauseIfUncheckedError(result.getErrorValue());

    String kind = errorValue.getKind();
    // The error kind is matched against the component's declared error models to pick the error
    // type.
    ErrorTypeDefinition<?> errorTypeDefinition =
        ErrorTypeDefinitionFactory.createErrorTypeDefinition(extensionName, kind, errorModels);

    String errorMessage = buildErrorMessage(errorValue, errorTypeDefinition);
    // An error that carries content is turned into a result the same way as a success; without
    // content, an empty result is attached.
    Result<Object, Object> errorResult = errorValue.getContent()
        .map(OperationExecutor::buildResult)
        .orElse(Result.builder().build());

    LOGGER.debug("model_ref={} message=\"{}\" error_type_def={}", operationName, errorMessage, errorTypeDefinition.getType());
    // An error type of "ANY" means no specific type was matched, so a runtime exception is raised
    // instead of a typed ConnectivityException.
    if ("ANY".equals(errorTypeDefinition.getType())) {
      executorCallback.error(new ConnectivityRuntimeException(errorMessage, errorResult));
    } else {
      executorCallback.error(new ConnectivityException(errorTypeDefinition, errorMessage, errorResult));
    }
  }

  /**
   * A missing or blank description falls back to the type name, or to "UNKNOWN" for ANY. For
   * example, a description of "  " with type "NOT_FOUND" gives "Error occurred:  NOT_FOUND", and
   * with type ANY it gives "Error occurred:  UNKNOWN".
   */
  private String buildErrorMessage(ResultError error, ErrorTypeDefinition<?> errorTypeDefinition) {
    final String fallbackMessage = "ANY".equals(errorTypeDefinition.getType()) ? "UNKNOWN" : errorTypeDefinition.getType();
    final String errorMessage = error.getDescription()
        .filter(desc -> !desc.trim().isEmpty())
        .orElse(fallbackMessage);
    return "Error occurred:  " + errorMessage;
  }
}
