package org.mule.runtime.module.observability.otel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.module.artifact.api.descriptor.DeployableArtifactDescriptor;
import org.mule.runtime.module.observability.AbstractObservabilitySignalConfiguration;
import org.mule.runtime.module.observability.configuration.enrichment.EnrichmentRule;
import org.slf4j.Logger;

class EnrichmentEngineTestCase {

  private static final Attributes ORIGINAL = Attributes.builder().put("status", "ok").put("code", 500L).put("secret", "x").build();

  private static EnrichmentRule rule(List<String> selectors, List<String> allow, List<String> deny, Map<String, String> rename,
                                     Map<String, String> extra) {
    return new EnrichmentRule(selectors, allow, deny, rename, extra);
  }

  @Test
  void firstMatchingRuleWinsAndUnmatchedNamesAreDropped() {
    Logger logger = mock(Logger.class);
    when(logger.isWarnEnabled()).thenReturn(true);
    EnrichmentRule orders = rule(List.of("org.acme.orders.*"), null, List.of("secret"), null, Map.of("team", "orders"));
    EnrichmentRule acme = rule(List.of("org.acme.*"), List.of("status"), null, null, null);
    EnrichmentEngine engine = new EnrichmentEngine(List.of(orders, acme), logger);

    assertEquals(Attributes.builder().put("status", "ok").put("code", 500L).put("team", "orders").build(),
                 engine.apply("org.acme.orders.Api", ORIGINAL).get());
    assertEquals(Attributes.builder().put("status", "ok").build(), engine.apply("org.acme.billing", ORIGINAL).get());
    assertTrue(engine.apply("com.other", ORIGINAL).isEmpty());
    assertTrue(engine.apply(null, ORIGINAL).isEmpty());

    // a rule with no transform passes the same attributes; a catch-all makes later rules unreachable
    EnrichmentEngine catchAllFirst = new EnrichmentEngine(List.of(rule(null, null, null, null, null), orders, acme), logger);
    assertSame(ORIGINAL, catchAllFirst.apply("org.acme.orders.Api", ORIGINAL).get());
    verify(logger, times(2)).warn(anyString(), any(Object.class), any(Object.class));
  }

  @Test
  void renamesKeepTypesAndYieldToRetainedAttributes() {
    Logger logger = mock(Logger.class);
    EnrichmentEngine engine = new EnrichmentEngine(List.of(rule(null, null, null, Map.of("code", "http.code"), null)), logger);
    Attributes renamed = engine.apply("any", ORIGINAL).get();
    assertEquals(500L, renamed.get(AttributeKey.longKey("http.code")));

    EnrichmentEngine colliding = new EnrichmentEngine(List.of(rule(null, null, null, Map.of("code", "status"), null)), logger);
    assertEquals(Attributes.builder().put("status", "ok").put("secret", "x").build(), colliding.apply("any", ORIGINAL).get());
    colliding.apply("any", ORIGINAL);
    verify(logger, times(1)).warn(anyString(), any(Object[].class));

    EnrichmentEngine denyThenRename =
        new EnrichmentEngine(List.of(rule(null, null, List.of("status"), Map.of("code", "status"), Map.of("secret", "hidden"))),
                             logger);
    assertEquals(Attributes.builder().put(AttributeKey.longKey("status"), 500L).put("secret", "hidden").build(),
                 denyThenRename.apply("any", ORIGINAL).get());
  }

  @Test
  void invalidRules() {
    assertThrows(IllegalArgumentException.class, () -> rule(null, List.of("a"), List.of("b"), null, null));
    assertThrows(IllegalArgumentException.class, () -> rule(null, null, null, Map.of("a", "x", "b", "x"), null));
    assertThrows(IllegalArgumentException.class, () -> rule(null, null, null, Map.of("a", " "), null));
    assertThrows(IllegalArgumentException.class, () -> new EnrichmentEngine(List.of(), mock(Logger.class)));
  }

  @Test
  void resourceAttributes() {
    AbstractObservabilitySignalConfiguration cfg = new AbstractObservabilitySignalConfiguration() {

      @Override
      public String getStringValue(String key) {
        return Map.of("attributes", "team=orders, service.name=ignored?").get(key);
      }
    };
    DeployableArtifactDescriptor app = new DeployableArtifactDescriptor("orders", ArtifactType.APP);
    Attributes attributes = OpenTelemetryResourceAttributesFactory
        .buildResourceAttributes(OpenTelemetryResourceAttributesFactory.resolveServiceName(app, cfg, "name", "mule-container"),
                                 "mule", OpenTelemetryResourceAttributesFactory.resolveArtifactServiceInstanceId(app, null),
                                 OpenTelemetryResourceAttributesFactory.resolveArtifactType(app), cfg, "attributes",
                                 "includeAnypointMetadata");

    assertEquals("ignored?", attributes.get(AttributeKey.stringKey("service.name")));
    assertEquals("orders", attributes.get(AttributeKey.stringKey("team")));
    assertEquals("mule-app", attributes.get(AttributeKey.stringKey("mule.artifact.type")));
    assertEquals(app.getDescriptorId(), attributes.get(AttributeKey.stringKey("service.instance.id")));
    assertEquals("orders", OpenTelemetryResourceAttributesFactory.resolveServiceName(app, cfg, "name", "mule-container"));
    assertEquals("mule-container", OpenTelemetryResourceAttributesFactory.resolveServiceName(null, cfg, "name", "mule-container"));
  }

  /** On CloudHub (organization from the system property) the worker id is the runtime id, else worker- and worker.id. */
  @Test
  void platformMetadataJoinsTheResourceAttributes() {
    AbstractObservabilitySignalConfiguration cfg = new AbstractObservabilitySignalConfiguration() {

      @Override
      public String getStringValue(String key) {
        return key.equals("includeAnypointMetadata") ? "true" : null;
      }
    };
    Map<String, String> platform = Map.of("csorganization.id", "org-1", "environment.id", "env-1", "worker.id", "3");
    platform.forEach(System::setProperty);
    try {
      Attributes attributes = OpenTelemetryResourceAttributesFactory.buildResourceAttributes("orders", "mule", "id", null, cfg,
                                                                                             "attributes",
                                                                                             "includeAnypointMetadata");
      assertEquals("org-1", attributes.get(AttributeKey.stringKey("mule.anypoint.org.id")));
      assertEquals("org-1", attributes.get(AttributeKey.stringKey("orgId")));
      assertEquals("env-1", attributes.get(AttributeKey.stringKey("mule.anypoint.env.id")));
      assertEquals("worker-3", attributes.get(AttributeKey.stringKey("mule.cloudhub.worker.id")));

      System.setProperty("runtime.id", "orders-worker-7-ab12");
      assertEquals("orders-worker-7-ab12", OpenTelemetryResourceAttributesFactory
          .buildResourceAttributes("orders", "mule", "id", null, cfg, "attributes", "includeAnypointMetadata")
          .get(AttributeKey.stringKey("workerId")));
    } finally {
      platform.keySet().forEach(System::clearProperty);
      System.clearProperty("runtime.id");
    }
  }
}
