/**
 * Declares the OpenTelemetry observability module: it depends on the observability API, the Mule
 * runtime and the OpenTelemetry API, and opens its package only to the listed logging, metrics,
 * tracing and Spring modules.
 */
module org.mule.runtime.module.observability.otel {

    requires transitive org.mule.runtime.module.observability; // for EnrichmentRule in the public EnrichmentEngine API

    requires org.mule.runtime.api;
    requires org.mule.runtime.artifact;
    requires org.slf4j;
    requires io.opentelemetry.api;

    exports org.mule.runtime.module.observability.otel to
            org.mule.runtime.logging.otel,
            org.mule.runtime.metrics.exporter.impl,
            org.mule.runtime.tracer.exporter.impl,
            org.mule.runtime.spring.config,
            spring.beans,
            spring.core;
}
