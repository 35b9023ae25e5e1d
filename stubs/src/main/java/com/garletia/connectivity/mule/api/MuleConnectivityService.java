// Stand-in for the interpreter API: the interpreter that runs a connector's operations, triggers, value
// providers, metadata providers and connectivity tests, each chosen by its selector (model reference).
package com.garletia.connectivity.mule.api;

import java.io.Serializable;
import java.util.Map;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionValidationResult;

import com.garletia.connectivity.mule.api.operation.OperationResult;
import com.garletia.connectivity.mule.api.trigger.NextData;
import com.garletia.connectivity.mule.api.trigger.TriggerPage;
import com.garletia.connectivity.mule.api.valueprovider.ProvidedValue;

public interface MuleConnectivityService {

  ConnectionValidationResult testConnectivity(String testConnectionSelector, String connectionSelector,
                                              Map<String, Object> connectionParameters, ServiceConfiguration configuration);

  OperationResult<?> executeOperation(String connectionSelector, Map<String, Object> connectionParameters,
                                      String operationSelector, Map<String, Object> operationParameters, boolean paginated,
                                      ServiceConfiguration configuration);

  OperationResult<?> executeOperationNextPage(String connectionSelector, Map<String, Object> connectionParameters,
                                              String operationSelector, Object nextPage, ServiceConfiguration configuration);

  OperationResult<Page<ProvidedValue>> executeValueProvider(String connectionSelector, Map<String, Object> connectionParameters,
                                                            String valueProviderSelector, Map<String, Object> parameters,
                                                            boolean paginated, ServiceConfiguration configuration);

  OperationResult<Page<ProvidedValue>> executeValueProviderNextPage(String connectionSelector,
                                                                    Map<String, Object> connectionParameters,
                                                                    String valueProviderSelector, Object nextPage,
                                                                    ServiceConfiguration configuration);

  OperationResult<MetadataType> executeMetadataProvider(String connectionSelector, Map<String, Object> connectionParameters,
                                                        String metadataProviderSelector, Map<String, Object> parameters,
                                                        ServiceConfiguration configuration);

  /** Positive when the second watermark is the later one, negative when the first is, zero when equal. */
  int executeTriggerCompareWatermark(String sourceSelector, Serializable first, Serializable second,
                                     ServiceConfiguration configuration);

  Serializable getInitialWatermark(String connectionSelector, Map<String, Object> connectionParameters, String sourceSelector,
                                   Map<String, Object> sourceParameters, ServiceConfiguration configuration);

  OperationResult<TriggerPage> executeTrigger(String connectionSelector, Map<String, Object> connectionParameters,
                                              String sourceSelector, Serializable watermark, Map<String, Object> sourceParameters,
                                              ServiceConfiguration configuration);

  OperationResult<TriggerPage> executeTriggerNextPage(String connectionSelector, Map<String, Object> connectionParameters,
                                                      String sourceSelector, NextData nextData,
                                                      ServiceConfiguration configuration);
}
