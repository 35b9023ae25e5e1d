/*
 * Runs every connectivity call for one configured connection, forwarding it to the injected
 * connectivity service. Each call carries the connection-provider selector, the connection-level
 * parameters and one shared HTTP-client configuration, together with the selector of the
 * operation, value provider, metadata provider or source being run. Every selector comes from
 * getModelReference, so a model without a non-empty reference fails with IllegalStateException
 * before the service is reached. Paginated operations and value providers use a first call and
 * then next-page calls. Triggers use an initial watermark, a trigger call and next-page calls,
 * plus a watermark comparison. Two helpers inspect failed results for OAuth2 token expiry and for
 * wrapped unchecked errors.
 */
package org.mule.runtime.extension.ic.internal.runtime.connection;

import com.garletia.connectivity.mule.api.MuleConnectivityService;
import com.garletia.connectivity.mule.api.Page;
import com.garletia.connectivity.mule.api.ServiceConfiguration;
import com.garletia.connectivity.mule.api.operation.OperationResult;
import com.garletia.connectivity.mule.api.operation.ResultError;
import com.garletia.connectivity.mule.api.trigger.NextData;
import com.garletia.connectivity.mule.api.trigger.TriggerPage;
import com.garletia.connectivity.mule.api.valueprovider.ProvidedValue;
import com.garletia.connectivity.mule.persistence.model.MuleMetadataProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleOperationSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleSourceSerializableModel;
import com.garletia.connectivity.mule.persistence.model.MuleValueProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.SerializableModel;
import com.garletia.connectivity.mule.persistence.model.connection.HttpAuthenticationType;
import com.garletia.connectivity.mule.persistence.model.connection.MuleConnectionProviderSerializableModel;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.http.api.client.HttpClient;

public class Connection {

  /**
   * Compared as a string and ignoring case against the failed result's error kind, so a kind of
   * "401" counts as an expired token and "500" does not.
   */
  private static final String ACCESS_TOKEN_EXPIRED_ERROR_KIND = "401";

  /**
   * Connection-level parameters, passed unchanged to each service call except the watermark
   * comparison, next to that call's own parameters.
   */
  private final Map<String, Object> params;
  private final MuleConnectionProviderSerializableModel model;
  /**
   * Built once here and shared by all calls, so every request made through this connection uses
   * the same HTTP client.
   */
  private final ServiceConfiguration config;
  private final MuleConnectivityService muleConnectivityService;

  public Connection(Map<String, Object> params,
                    MuleConnectionProviderSerializableModel model,
                    MuleConnectivityService muleConnectivityService,
                    HttpClient httpClient) {
    this.params = params;
    this.model = model;
    this.muleConnectivityService = muleConnectivityService;
    // Map.of rejects null values, so a null httpClient fails here with NullPointerException rather
    // than on the first call.
    this.config = new ServiceConfiguration(Map.of(ServiceConfiguration.CLIENT_TYPE.HTTPCLIENT.name(), httpClient));
  }

  public ConnectionValidationResult testConnection() {
    // Both the test-connection model and the provider model must have non-empty references; if
    // either lacks one, IllegalStateException is thrown before the service is called.
    String testConnectionSelector = getModelReference(model.getTestConnection());
    String connectionProviderSelector = getModelReference(model);
    return muleConnectivityService.testConnectivity(testConnectionSelector, connectionProviderSelector, params, config);
  }

  public OperationResult<?> executeOperation(MuleOperationSerializableModel operationModel, Map<String, Object> operationParams) {
    String connectionProviderSelector = getModelReference(model);
    String operationModelReference = getModelReference(operationModel);
    // The model's paginated flag is forwarded so the service knows whether to return a first page;
    // the following pages go through executeOperationNextPage.
    return muleConnectivityService.executeOperation(connectionProviderSelector,
                                                    params,
                                                    operationModelReference,
                                                    operationParams,
                                                    operationModel.isPaginated(),
                                                    config);
  }

  /**
   * The next-page data is typed as Object, not as a map, and is forwarded as is; only the two
   * selectors are resolved here.
   */
  public OperationResult<?> executeOperationNextPage(MuleOperationSerializableModel operationModel, Object operationParams) {
    String connectionProviderSelector = getModelReference(model);
    String operationModelReference = getModelReference(operationModel);
    return muleConnectivityService.executeOperationNextPage(connectionProviderSelector,
                                                            params,
                                                            operationModelReference,
                                                            operationParams,
                                                            config);
  }

  public OperationResult<Page<ProvidedValue>> executeValueProvider(MuleValueProviderSerializableModel valueProviderModel,
                                                                   Map<String, Object> valueProviderParams) {
    String connectionProviderSelector = getModelReference(model);
    String valueProviderModelReference = getModelReference(valueProviderModel);
    return muleConnectivityService.executeValueProvider(connectionProviderSelector,
                                                        params,
                                                        valueProviderModelReference,
                                                        valueProviderParams,
                                                        valueProviderModel.isPaginated(),
                                                        config);
  }

  /**
   * Unlike value providers, no paginated flag is passed, so metadata resolution is always one
   * call.
   */
  public OperationResult<MetadataType> executeMetadataProvider(MuleMetadataProviderSerializableModel metadataProviderModel,
                                                               Map<String, Object> metadataProviderParams) {
    String connectionProviderSelector = getModelReference(model);
    String metadataProviderModelReference = getModelReference(metadataProviderModel);
    return muleConnectivityService.executeMetadataProvider(connectionProviderSelector,
                                                           params,
                                                           metadataProviderModelReference,
                                                           metadataProviderParams,
                                                           config);
  }

  /**
   * Counterpart of executeValueProvider for later pages; the page data is opaque here and passed
   * through unchanged.
   */
  public OperationResult<Page<ProvidedValue>> executeValueProviderNextPage(MuleValueProviderSerializableModel valueProviderModel,
                                                                           Object nextPageData) {
    String connectionProviderSelector = getModelReference(model);
    String valueProviderModelReference = getModelReference(valueProviderModel);
    return muleConnectivityService.executeValueProviderNextPage(connectionProviderSelector,
                                                                params,
                                                                valueProviderModelReference,
                                                                nextPageData,
                                                                config);
  }

  /**
   * An absent reference and an empty one are treated alike: Optional.of("") is emptied by the
   * filter, so both reach orElseThrow. A blank but non-empty value such as " " passes.
   */
  private static String getModelReference(SerializableModel model) {
    return model.getModelReference()
        .filter(Predicate.not(String::isEmpty))
        .orElseThrow(() -> new IllegalStateException("Model must have a valid selector set as model reference"));
  }

  public HttpAuthenticationType getConnectionType() {
    return model.getAuthenticationType();
  }

  /**
   * Only the source selector and config are sent, with no connection parameters. The service
   * receives secondWatermark ahead of firstWatermark, so the sign of the result follows the
   * service's own order for (second, first).
   */
  public int compareWatermarks(MuleSourceSerializableModel sourceModel, Serializable firstWatermark,
                               Serializable secondWatermark) {
    return muleConnectivityService.executeTriggerCompareWatermark(getModelReference(sourceModel), secondWatermark, firstWatermark,
                                                                  config);
  }

  /**
   * Needs the provider selector and connection parameters, unlike compareWatermarks, because the
   * service may have to reach the remote system to compute the starting point.
   */
  public Serializable getInitialWatermark(MuleSourceSerializableModel sourceModel, Map<String, Object> sourceParams) {
    return muleConnectivityService.getInitialWatermark(getModelReference(model),
                                                       params,
                                                       getModelReference(sourceModel),
                                                       sourceParams,
                                                       config);
  }

  /**
   * The watermark passed in is forwarded unchanged to the service alongside the source parameters.
   */
  public OperationResult<TriggerPage> executeTrigger(MuleSourceSerializableModel sourceModel,
                                                     Serializable watermark, Map<String, Object> sourceParams) {
    return muleConnectivityService.executeTrigger(getModelReference(model),
                                                  params,
                                                  getModelReference(sourceModel),
                                                  watermark,
                                                  sourceParams,
                                                  config);
  }

  /**
   * Continues a trigger poll using the NextData handed back with a previous page.
   */
  public OperationResult<TriggerPage> executeTriggerNextPage(MuleSourceSerializableModel sourceModel, NextData nextData) {
    return muleConnectivityService.executeTriggerNextPage(getModelReference(model),
                                                          params,
                                                          getModelReference(sourceModel),
                                                          nextData,
                                                          config);
  }

  /**
   * Only OAuth2 connections can report expiry; every other authentication type, or a null one,
   * yields false. For OAuth2 the error kind is read with no null check, so this must only be
   * called on a failed result that carries an error.
   */
  public boolean isTokenExpired(OperationResult<?> result) {
    HttpAuthenticationType type = model.getAuthenticationType();
    if (type != null && type.getType() == HttpAuthenticationType.Type.oauth2) {
      String errorKind = result.getErrorValue().getKind();
      return errorKind.equalsIgnoreCase(ACCESS_TOKEN_EXPIRED_ERROR_KIND);
    }
    return false;
  }

  /**
   * Unwraps one level only: a kind of "__UNCHECKED" in any case with a cause present returns that
   * cause, and the cause is returned even if it is itself "__UNCHECKED". Without a cause, the
   * original error is returned.
   */
  public static ResultError getErrorCauseIfUncheckedError(final ResultError errorValue) {
    final Optional<ResultError> resultErrorCause = errorValue.getCause();
    if (errorValue.getKind().equalsIgnoreCase("__UNCHECKED") && resultErrorCause.isPresent()) {
      return resultErrorCause.get();
    }
    return errorValue;
  }

}
