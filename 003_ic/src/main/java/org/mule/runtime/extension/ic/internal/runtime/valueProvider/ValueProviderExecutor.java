/*
 * Resolves the selectable values of a value provider described by a serialized model. resolve
 * first gathers argument values from the component's parameterization through each provider
 * argument's input selector, and fails if a required input is blank. It then asks the connection
 * for the first page and follows next-page tokens until none remains. Each provided item becomes a
 * Value whose id is the item's string form and whose display name is its label. One clock started
 * in resolve is passed down, so every log reports time since resolution began.
 */
package org.mule.runtime.extension.ic.internal.runtime.valueProvider;

import com.garletia.connectivity.mule.api.Page;
import com.garletia.connectivity.mule.api.operation.OperationResult;
import com.garletia.connectivity.mule.api.operation.ResultError;
import com.garletia.connectivity.mule.api.valueprovider.ProvidedValue;
import com.garletia.connectivity.mule.persistence.model.MuleValueProviderSerializableModel;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedContextReferenceVariable;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedObjectFieldSelector;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedProviderArgument;
import com.garletia.connectivity.mule.persistence.model.provider.SerializedTypeReferenceExpression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.impl.DefaultObjectType;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.loader.parser.ValueProviderFactoryContext;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;
import org.mule.runtime.extension.ic.internal.runtime.connection.Connection;
import org.mule.runtime.extension.ic.internal.utils.LogConstants;
import org.mule.runtime.extension.ic.internal.utils.SystemNanoTimeClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueProviderExecutor implements ValueProvider {
  private static final Logger LOGGER = LoggerFactory.getLogger(ValueProviderExecutor.class);

  /**
   * Supplies both the connection and the component parameterization that the argument selectors
   * read from.
   */
  public ValueProviderFactoryContext valueProviderFactoryContext;
  private final MuleValueProviderSerializableModel model;
  /**
   * Each entry pairs an input selector, which says where to read a value, with a parameter
   * selector whose first path element names the parameter sent to the connection.
   */
  private final List<SerializedProviderArgument> providerArguments;

  private static final String PROCESSING_FAILURE = "PROCESSING_FAILURE";

  public ValueProviderExecutor(ValueProviderFactoryContext valueProviderFactoryContext,
                               MuleValueProviderSerializableModel model, List<SerializedProviderArgument> providerArguments) {
    this.valueProviderFactoryContext = valueProviderFactoryContext;
    this.model = model;
    this.providerArguments = providerArguments;
  }

  @Override
  public Set<Value> resolve() throws ValueResolvingException {
    // The model reference is used when present, otherwise the name; it only feeds the model_ref
    // log field.
    String providerRef = model.getModelReference().orElse(model.getName());
    SystemNanoTimeClock valueResolverClock = SystemNanoTimeClock.start();

    try {
      // Parameters are resolved before the connection is obtained, so missing required inputs fail
      // without touching the connection supplier.
      Map<String, Object> parameters = fetchParamValues(model);
      Connection connection = getConnection();
      List<ProvidedValue> allProvidedValues = fetchAllPages(connection, parameters, valueResolverClock);
      Set<Value> values = convertToValues(allProvidedValues);
      LOGGER.debug(LogConstants.LOG_FORMAT_WITH_DURATION, providerRef, "fetchAllPages", LogConstants.STATUS_SUCCESS,
                   valueResolverClock.elapsedMs());

      return values;

    } catch (ValueResolvingException e) {
      LOGGER.error(LogConstants.LOG_FORMAT_ERROR_DETAIL_DURATION, providerRef, "fetchAllPages", valueResolverClock.elapsedMs(), e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      LOGGER.error(LogConstants.LOG_FORMAT_ERROR_DETAIL_DURATION, providerRef, "fetchAllPages", valueResolverClock.elapsedMs(), e.getMessage(), e);
      throw new ValueResolvingException("Failed to resolve values: " + e.getMessage(), PROCESSING_FAILURE);
    }
  }

  private Connection getConnection() {
    // orElseThrow raises NoSuchElementException when the context offers no connection supplier;
    // the cast assumes the supplier yields this extension's Connection.
    return (Connection) valueProviderFactoryContext.getConnectionSupplier().orElseThrow().get();
  }

  private List<ProvidedValue> fetchAllPages(Connection connection, Map<String, Object> parameters,
                                            SystemNanoTimeClock valueResolverClock) throws ValueResolvingException {
    String providerRef = model.getModelReference().orElse(model.getName());
    List<ProvidedValue> allValues = new ArrayList<>();

    // Only the first call sends the model's parameters; later pages are requested with the model
    // and the previous page's token alone.
    OperationResult<Page<ProvidedValue>> pageResult = connection.executeValueProvider(model, parameters);
    if (pageResult.isSuccess()) {
      allValues.addAll(pageResult.getValue().getItems());
      LOGGER.debug(LogConstants.LOG_FORMAT_WITH_DURATION, providerRef, "executeValueProvider", LogConstants.STATUS_SUCCESS,
                   valueResolverClock.elapsedMs());
    }

    // Stops on the first failed page or on a page without a token; e.g. a page of 3 items with a
    // token, then 2 items without one, makes two calls and gathers 5 values.
    while (pageResult.isSuccess() && hasNextPage(pageResult.getValue())) {
      pageResult = fetchNextPage(connection, pageResult.getValue().getNextPage().orElseThrow());
      if (pageResult.isSuccess()) {
        allValues.addAll(pageResult.getValue().getItems());
        LOGGER.debug(LogConstants.LOG_FORMAT_WITH_DURATION, providerRef, "executeValueProviderNextPage",
                     LogConstants.STATUS_SUCCESS, valueResolverClock.elapsedMs());
      }
    }

    // pageResult is the last page fetched, so this covers a failure on the first page as well as
    // on any later one, and items already gathered are discarded.
    if (!pageResult.isSuccess()) {
      // The error goes through Connection.getErrorCauseIfUncheckedError before its value is put
      // into the message.
      ResultError errorValue = Connection.getErrorCauseIfUncheckedError(pageResult.getErrorValue());
      String errorMessage = "Failed to execute operation: " + errorValue.getValue();
      LOGGER.error(LogConstants.LOG_FORMAT_ERROR_DETAIL_DURATION, providerRef, "executeValueProviderNextPage",
                   valueResolverClock.elapsedMs(), errorMessage);
      throw new ValueResolvingException(errorMessage, PROCESSING_FAILURE);
    }

    return allValues;
  }

  private boolean hasNextPage(Page<ProvidedValue> page) {
    return page.getNextPage().isPresent();
  }

  private OperationResult<Page<ProvidedValue>> fetchNextPage(Connection connection, Serializable nextPageToken) {
    return connection.executeValueProviderNextPage(model, nextPageToken);
  }

  /**
   * The order of the pages is not guaranteed to survive in the returned set.
   */
  private Set<Value> convertToValues(List<ProvidedValue> providedValues) {
    return providedValues.stream()
        .map(this::createValue)
        .collect(Collectors.toSet());
  }

  private Value createValue(ProvidedValue providedValue) {
    // The id comes from toString of the item's value, so a null value raises NullPointerException,
    // which resolve wraps as PROCESSING_FAILURE.
    return ValueBuilder.newValue(providedValue.getValue().toString())
        .withDisplayName(providedValue.getLabel())
        .build();
  }

  /**
   * Builds the parameter map keyed by parameter name. Blank optional arguments are left out of the
   * map. Blank required arguments are collected so that one exception can list them all.
   */
  private Map<String, Object> fetchParamValues(MuleValueProviderSerializableModel valueProviderSerializableModel)
      throws ValueResolvingException {
    Map<String, Object> parameters = new HashMap<>();
    List<String> missingRequiredParameters = new ArrayList<>();

    for (SerializedProviderArgument argument : providerArguments) {
      String parameterName = getParameterNameFromSelector(argument.getParameterSelector());
      Object parameterValue = resolveParameterValueFromInputSelector(argument.getInputSelector());

      // Only null and exactly "" count as absent; a whitespace-only string or any other object is
      // passed on as given.
      if (parameterValue != null && !parameterValue.equals("")) {
        parameters.put(parameterName, parameterValue);
      // collect required parameters that are missing
      } else if (isParameterRequired(valueProviderSerializableModel, parameterName)) {
        // Missing inputs are reported by their source expression, not by the parameter name; e.g.
        // a field selector with path {"config","region"} is reported as "config.region".
        missingRequiredParameters.add(getExtractionExpression(argument.getInputSelector()));
      }
    }

    // Runs after the loop so the message names every missing required parameter at once.
    validateRequiredParameters(missingRequiredParameters);

    return parameters;
  }

  private void validateRequiredParameters(List<String> missingRequiredParameters)
      throws ValueResolvingException {
    if (!missingRequiredParameters.isEmpty()) {
      throw new ValueResolvingException(
                                        "Unable to retrieve values. There are missing required parameters for the resolution: "
                                            + missingRequiredParameters,
                                        "MISSING_REQUIRED_PARAMETERS");
    }
  }

  private String getExtractionExpression(SerializedTypeReferenceExpression inputSelector) {
    if (inputSelector instanceof SerializedContextReferenceVariable contextVar) {
      return contextVar.getName();
    } else if (inputSelector instanceof SerializedObjectFieldSelector objectFieldSelector) {
      return String.join(".", objectFieldSelector.getPath());
    } else {
      throw new RuntimeException("Unknown type reference expression: " + inputSelector.getClass());
    }
  }

  private boolean isParameterRequired(MuleValueProviderSerializableModel valueProviderModel, String parameterName) {
    // The cast assumes the model's input type is an object type. A parameter is required only when
    // a field whose key name equals it is marked required; no match returns false.
    DefaultObjectType objectType = (DefaultObjectType) valueProviderModel.getInputType();
    for (ObjectFieldType field : objectType.getFields()) {
      String paramName = field.getKey().getName().toString();
      if (field.isRequired() && parameterName.equals(paramName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the first path element names the parameter, and deeper elements are ignored; an empty
   * path throws, which resolve turns into PROCESSING_FAILURE.
   */
  private String getParameterNameFromSelector(SerializedObjectFieldSelector parameterSelector) {
    String[] path = parameterSelector.getPath();
    if (path.length == 0) {
      throw new RuntimeException("Invalid parameter Selector");
    }
    return path[0];
  }

  /**
   * Exactly two selector kinds are handled; any other type throws, and resolve wraps that as
   * PROCESSING_FAILURE.
   */
  private Object resolveParameterValueFromInputSelector(SerializedTypeReferenceExpression inputSelector) {
    if (inputSelector instanceof SerializedContextReferenceVariable contextVar) {
      return resolveContextVariable(contextVar);
    } else if (inputSelector instanceof SerializedObjectFieldSelector objectFieldSelector) {
      return resolveObjectFieldSelector(objectFieldSelector);
    }

    throw new RuntimeException("Unknown type reference expression: " + inputSelector.getClass());
  }

  private Object resolveContextVariable(SerializedContextReferenceVariable contextVar) {
    // Unlike getRootParameterValue, exceptions from this lookup are not caught here, so they abort
    // resolution as PROCESSING_FAILURE.
    return valueProviderFactoryContext
        .getComponentParameterization()
        .getParameter(contextVar.getName(), contextVar.getName());
  }

  /**
   * The first path element is looked up as a component parameter and the rest walk nested maps;
   * e.g. {"body","filter","id"} reads parameter body, then body.get("filter"), then .get("id").
   */
  private Object resolveObjectFieldSelector(SerializedObjectFieldSelector objectFieldSelector) {
    String[] path = objectFieldSelector.getPath();
    validatePath(path);

    Object currentValue = getRootParameterValue(path[0]);
    return traversePath(currentValue, path);
  }

  private void validatePath(String[] path) {
    if (path.length == 0) {
      throw new RuntimeException("Invalid expression: empty path");
    }
  }

  /**
   * A failed lookup becomes null, so the argument counts as absent and fails resolution only if
   * its parameter is required.
   */
  private Object getRootParameterValue(String rootParameter) {
    try {
      return valueProviderFactoryContext
          .getComponentParameterization()
          .getParameter(rootParameter, rootParameter);
    } catch (Exception ignored) {
      return null;
    }
  }

  private Object traversePath(Object currentValue, String[] path) {
    for (int i = 1; i < path.length; i++) {
      currentValue = traversePathElement(currentValue, path[i]);
    }
    return currentValue;
  }

  /**
   * A null value passes through the remaining elements, so a missing intermediate key yields null.
   * A non-map value throws; e.g. body {"filter":"x"} with path body.filter.id fails on "x".
   */
  private Object traversePathElement(Object currentValue, String pathElement) {
    if (currentValue == null) {
      return null;
    }

    if (currentValue instanceof Map<?, ?> map) {
      return map.get(pathElement);
    } else {
      throw new RuntimeException("Input value is not of type map: " + currentValue);
    }
  }
}
