/*
 * Filters and rewrites each batch of log records before it reaches the real exporter, using the
 * enrichment engine's result for the record's instrumentation scope name and attributes. If the
 * engine returns the same Attributes instance, the record is kept as it is. If it returns
 * different attributes, the record is wrapped in EnrichedLogRecordData; if it returns empty, the
 * record is dropped. Only the surviving records go to the delegate, while flush and shutdown are
 * passed straight through.
 */
package org.mule.runtime.logging.otel.impl.pipeline;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.Value;
import io.opentelemetry.api.logs.Severity;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.InstrumentationScopeInfo;
import io.opentelemetry.sdk.logs.data.Body;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;
import io.opentelemetry.sdk.resources.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.module.observability.otel.EnrichmentEngine;

/**
 * Applies the enrichment rules of a logging exporter before its transport: the log category (the instrumentation scope
 * name) selects the rule; a record no rule selects is dropped, the others carry the rule's attributes.
 */
public final class EnrichingLogRecordExporter implements LogRecordExporter {

  private final LogRecordExporter delegate;
  private final EnrichmentEngine enrichmentEngine;

  public EnrichingLogRecordExporter(LogRecordExporter delegate, EnrichmentEngine enrichmentEngine) {
    this.delegate = delegate;
    this.enrichmentEngine = enrichmentEngine;
  }

  @Override
  public CompletableResultCode export(Collection<LogRecordData> logs) {
    // Sized for the case where every record in the batch is kept.
    List<LogRecordData> enriched = new ArrayList<>(logs.size());
    for (LogRecordData log : logs) {
      Optional<Attributes> attributes =
          enrichmentEngine.apply(log.getInstrumentationScopeInfo().getName(), log.getAttributes());
      if (attributes.isPresent()) {
        // This is an identity comparison: getting back the very same object means the rule changed
        // nothing, so the original record goes on without a wrapper.
        enriched.add(attributes.get() == log.getAttributes() ? log : new EnrichedLogRecordData(log, attributes.get()));
      }
    }
    // An empty batch, or one whose records were all dropped, reports success at once without
    // calling the delegate.
    if (enriched.isEmpty()) {
      return CompletableResultCode.ofSuccess();
    }
    return delegate.export(enriched);
  }

  @Override
  public CompletableResultCode flush() {
    return delegate.flush();
  }

  @Override
  public CompletableResultCode shutdown() {
    return delegate.shutdown();
  }

  /**
   * A record with other attributes.
   */
  private static final class EnrichedLogRecordData implements LogRecordData {

    /**
     * Every accessor except the two attribute ones reads from this record.
     */
    private final LogRecordData log;
    private final Attributes attributes;

    EnrichedLogRecordData(LogRecordData log, Attributes attributes) {
      this.log = log;
      this.attributes = attributes;
    }

    @Override
    public Resource getResource() {
      return log.getResource();
    }

    @Override
    public InstrumentationScopeInfo getInstrumentationScopeInfo() {
      return log.getInstrumentationScopeInfo();
    }

    @Override
    public long getTimestampEpochNanos() {
      return log.getTimestampEpochNanos();
    }

    @Override
    public long getObservedTimestampEpochNanos() {
      return log.getObservedTimestampEpochNanos();
    }

    @Override
    public SpanContext getSpanContext() {
      return log.getSpanContext();
    }

    @Override
    public Severity getSeverity() {
      return log.getSeverity();
    }

    @Override
    public String getSeverityText() {
      return log.getSeverityText();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Body getBody() {
      return log.getBody();
    }

    @Override
    public Value<?> getBodyValue() {
      return log.getBodyValue();
    }

    @Override
    public Attributes getAttributes() {
      // Returns the replacement attributes, so the original record's attributes are not visible
      // through this wrapper.
      return attributes;
    }

    @Override
    public int getTotalAttributeCount() {
      // Counts only the new attributes, so attributes the original record dropped to limits are
      // not included. For example, a record with 10 total and 8 kept that is enriched to 9
      // attributes reports 9.
      return attributes.size();
    }

    @Override
    public String getEventName() {
      return log.getEventName();
    }
  }
}
