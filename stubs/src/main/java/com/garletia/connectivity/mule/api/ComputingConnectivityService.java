// Stand-in for the interpreter: answers every call from its input alone, with no remote system.
// - Every call needs the started HTTP client the connection hands over; without it the call fails (CONNECTIVITY).
// - A parameter "errorKind" makes a call fail with that kind (and "errorDescription"); a numeric kind is also the
//   status code of the error content; kind "__UNCHECKED" takes a cause of kind "causeKind" when that is given.
// - testConnectivity: fails when a connection parameter is blank text.
// - executeOperation: returns JSON {"operation": <selector>, "input": <parameters>} with status 200; when paginated,
//   items {"index": i} for i = 1.."total" (default 5), "pageSize" (default 2) per page.
// - executeValueProvider: "count" (default 3) values "<prefix>-<i>", the prefix joining the other parameter values
//   (or the selector), two per page when paginated.
// - executeMetadataProvider: the key (the one parameter) lists field names ("id,name") of the object type returned.
// - triggers: the watermark is a number; a trigger returns the next "batch" (default 3) items after the watermark,
//   "pageSize" (default 2) per page; the initial watermark is "since" (default 0).
// Page tokens are "name=value;..." texts (values URL-encoded) that carry the whole paging state.
package com.garletia.connectivity.mule.api;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.http.api.client.HttpClient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.connectivity.mule.api.operation.OperationResult;
import com.garletia.connectivity.mule.api.operation.ResultError;
import com.garletia.connectivity.mule.api.trigger.NextData;
import com.garletia.connectivity.mule.api.trigger.TriggerItem;
import com.garletia.connectivity.mule.api.trigger.TriggerPage;
import com.garletia.connectivity.mule.api.valueprovider.ProvidedValue;

public class ComputingConnectivityService implements MuleConnectivityService {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String ERROR_KIND = "errorKind";

  @Override
  public ConnectionValidationResult testConnectivity(String testConnectionSelector, String connectionSelector,
                                                     Map<String, Object> connectionParameters,
                                                     ServiceConfiguration configuration) {
    if (!hasStartedClient(configuration)) {
      return ConnectionValidationResult.failure("No started HTTP client", null);
    }
    for (Map.Entry<String, Object> parameter : new TreeMap<>(connectionParameters).entrySet()) {
      if (parameter.getValue() instanceof String && ((String) parameter.getValue()).trim().isEmpty()) {
        return ConnectionValidationResult.failure("Connection parameter '" + parameter.getKey() + "' is blank", null);
      }
    }
    return ConnectionValidationResult.success();
  }

  @Override
  public OperationResult<?> executeOperation(String connectionSelector, Map<String, Object> connectionParameters,
                                             String operationSelector, Map<String, Object> operationParameters,
                                             boolean paginated, ServiceConfiguration configuration) {
    OperationResult<Object> failure = failureFor(operationParameters, configuration);
    if (failure != null) {
      return failure;
    }
    if (paginated) {
      Map<String, String> token = new LinkedHashMap<>();
      token.put("offset", "0");
      token.put("total", String.valueOf(number(operationParameters, "total", 5)));
      token.put("size", String.valueOf(number(operationParameters, "pageSize", 2)));
      return OperationResult.success(itemsPage(token));
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("operation", operationSelector);
    body.put("input", new TreeMap<>(operationParameters));
    return OperationResult.success(json(body, 200));
  }

  @Override
  public OperationResult<?> executeOperationNextPage(String connectionSelector, Map<String, Object> connectionParameters,
                                                     String operationSelector, Object nextPage,
                                                     ServiceConfiguration configuration) {
    OperationResult<Object> failure = failureFor(new HashMap<>(), configuration);
    return failure != null ? failure : OperationResult.success(itemsPage(parseToken(nextPage)));
  }

  private Page<Content> itemsPage(Map<String, String> token) {
    int offset = Integer.parseInt(token.get("offset"));
    int total = Integer.parseInt(token.get("total"));
    int size = Integer.parseInt(token.get("size"));
    List<Content> items = new ArrayList<>();
    for (int i = offset + 1; i <= Math.min(total, offset + size); i++) {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("index", i);
      items.add(json(item, 200));
    }
    token.put("offset", String.valueOf(offset + size));
    return new Page<>(items, offset + size < total ? token(token) : null);
  }

  @Override
  public OperationResult<Page<ProvidedValue>> executeValueProvider(String connectionSelector,
                                                                   Map<String, Object> connectionParameters,
                                                                   String valueProviderSelector, Map<String, Object> parameters,
                                                                   boolean paginated, ServiceConfiguration configuration) {
    OperationResult<Page<ProvidedValue>> failure = failureFor(parameters, configuration);
    if (failure != null) {
      return failure;
    }
    String prefix = new TreeMap<>(parameters).entrySet().stream().filter(e -> !e.getKey().equals("count"))
        .map(e -> String.valueOf(e.getValue())).collect(Collectors.joining("-"));
    Map<String, String> token = new LinkedHashMap<>();
    token.put("prefix", prefix.isEmpty() ? valueProviderSelector : prefix);
    token.put("offset", "0");
    token.put("total", String.valueOf(number(parameters, "count", 3)));
    token.put("size", String.valueOf(paginated ? 2 : Integer.MAX_VALUE));
    return OperationResult.success(valuesPage(token));
  }

  @Override
  public OperationResult<Page<ProvidedValue>> executeValueProviderNextPage(String connectionSelector,
                                                                           Map<String, Object> connectionParameters,
                                                                           String valueProviderSelector, Object nextPage,
                                                                           ServiceConfiguration configuration) {
    OperationResult<Page<ProvidedValue>> failure = failureFor(new HashMap<>(), configuration);
    return failure != null ? failure : OperationResult.success(valuesPage(parseToken(nextPage)));
  }

  private Page<ProvidedValue> valuesPage(Map<String, String> token) {
    int offset = Integer.parseInt(token.get("offset"));
    int total = Integer.parseInt(token.get("total"));
    long end = Math.min(total, (long) offset + Integer.parseInt(token.get("size")));
    List<ProvidedValue> values = new ArrayList<>();
    for (int i = offset + 1; i <= end; i++) {
      values.add(new ProvidedValue(token.get("prefix") + "-" + i, "Value " + i + " of " + token.get("prefix")));
    }
    token.put("offset", String.valueOf(end));
    return new Page<>(values, end < total ? token(token) : null);
  }

  @Override
  public OperationResult<MetadataType> executeMetadataProvider(String connectionSelector,
                                                               Map<String, Object> connectionParameters,
                                                               String metadataProviderSelector, Map<String, Object> parameters,
                                                               ServiceConfiguration configuration) {
    OperationResult<MetadataType> failure = failureFor(parameters, configuration);
    if (failure != null) {
      return failure;
    }
    String key = parameters.values().stream().map(String::valueOf).collect(Collectors.joining(","));
    if (key.trim().isEmpty()) {
      return OperationResult.failure(new ResultError("INVALID_KEY", "A metadata key is needed", null, null));
    }
    ObjectTypeBuilder type = BaseTypeBuilder.create(MetadataFormat.JSON).objectType().label(metadataProviderSelector);
    for (String field : key.split(",")) {
      type.addField().key(field.trim()).required(true).value(BaseTypeBuilder.create(MetadataFormat.JSON).stringType());
    }
    return OperationResult.success(type.build());
  }

  @Override
  public int executeTriggerCompareWatermark(String sourceSelector, Serializable first, Serializable second,
                                            ServiceConfiguration configuration) {
    return Long.compare(toLong(second), toLong(first));
  }

  @Override
  public Serializable getInitialWatermark(String connectionSelector, Map<String, Object> connectionParameters,
                                          String sourceSelector, Map<String, Object> sourceParameters,
                                          ServiceConfiguration configuration) {
    return number(sourceParameters, "since", 0);
  }

  @Override
  public OperationResult<TriggerPage> executeTrigger(String connectionSelector, Map<String, Object> connectionParameters,
                                                     String sourceSelector, Serializable watermark,
                                                     Map<String, Object> sourceParameters, ServiceConfiguration configuration) {
    OperationResult<TriggerPage> failure = failureFor(sourceParameters, configuration);
    if (failure != null) {
      return failure;
    }
    long from = toLong(watermark) + 1;
    Map<String, String> token = new LinkedHashMap<>();
    token.put("source", sourceSelector);
    token.put("next", String.valueOf(from));
    token.put("last", String.valueOf(from + number(sourceParameters, "batch", 3) - 1));
    token.put("size", String.valueOf(number(sourceParameters, "pageSize", 2)));
    return OperationResult.success(triggerPage(token));
  }

  @Override
  public OperationResult<TriggerPage> executeTriggerNextPage(String connectionSelector, Map<String, Object> connectionParameters,
                                                             String sourceSelector, NextData nextData,
                                                             ServiceConfiguration configuration) {
    OperationResult<TriggerPage> failure = failureFor(new HashMap<>(), configuration);
    return failure != null ? failure : OperationResult.success(triggerPage(parseToken(nextData.getNextPage().orElse(null))));
  }

  private TriggerPage triggerPage(Map<String, String> token) {
    long next = Long.parseLong(token.get("next"));
    long last = Long.parseLong(token.get("last"));
    long end = Math.min(last, next + Integer.parseInt(token.get("size")) - 1);
    List<TriggerItem> items = new ArrayList<>();
    for (long i = next; i <= end; i++) {
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("id", i);
      body.put("source", token.get("source"));
      items.add(new TriggerItem(json(body, 200), "item-" + i, (int) i));
    }
    token.put("next", String.valueOf(end + 1));
    return new TriggerPage(items, new NextData(end < last ? token(token) : null));
  }

  private static <T> OperationResult<T> failureFor(Map<String, Object> parameters, ServiceConfiguration configuration) {
    if (!hasStartedClient(configuration)) {
      return OperationResult.failure(new ResultError("CONNECTIVITY", "No started HTTP client", null, null));
    }
    Object kind = parameters.get(ERROR_KIND);
    if (kind == null) {
      return null;
    }
    Object description = parameters.get("errorDescription");
    Object causeKind = parameters.get("causeKind");
    ResultError cause = causeKind == null ? null : error(causeKind.toString(), description, null);
    return OperationResult.failure(error(kind.toString(), description, cause));
  }

  private static ResultError error(String kind, Object description, ResultError cause) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("error", kind);
    int status = kind.matches("\\d{3}") ? Integer.parseInt(kind) : 500;
    return new ResultError(kind, description == null ? null : description.toString(), json(body, status), cause);
  }

  private static boolean hasStartedClient(ServiceConfiguration configuration) {
    return configuration.getClient(ServiceConfiguration.CLIENT_TYPE.HTTPCLIENT)
        .filter(c -> c instanceof HttpClient && ((HttpClient) c).isStarted()).isPresent();
  }

  private static Content json(Object body, int status) {
    try {
      Map<String, Object> attributes = new HashMap<>();
      attributes.put("statusCode", String.valueOf(status));
      return new Content(new ByteArrayInputStream(JSON.writeValueAsBytes(body)), "application/json; charset=UTF-8",
                         attributes);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Cannot write " + body + " as JSON", e);
    }
  }

  private static int number(Map<String, Object> parameters, String name, int defaultValue) {
    Object value = parameters.get(name);
    if (value == null || value.toString().trim().isEmpty()) {
      return defaultValue;
    }
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
  }

  private static long toLong(Object watermark) {
    return watermark instanceof Number ? ((Number) watermark).longValue() : Long.parseLong(String.valueOf(watermark));
  }

  private static String token(Map<String, String> state) {
    return state.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining(";"));
  }

  private static Map<String, String> parseToken(Object token) {
    if (token == null) {
      throw new IllegalArgumentException("No next page token");
    }
    Map<String, String> state = new LinkedHashMap<>();
    for (String part : token.toString().split(";")) {
      String[] pair = part.split("=", 2);
      if (pair.length != 2) {
        throw new IllegalArgumentException("Malformed page token: " + token);
      }
      state.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
    }
    return state;
  }
}
