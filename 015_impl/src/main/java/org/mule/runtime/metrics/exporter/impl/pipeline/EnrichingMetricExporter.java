package org.mule.runtime.metrics.exporter.impl.pipeline;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.AttributeType;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.sdk.metrics.data.DoublePointData;
import io.opentelemetry.sdk.metrics.data.HistogramPointData;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableHistogramPointData;
import io.opentelemetry.sdk.metrics.internal.data.ImmutableLongPointData;
import io.opentelemetry.sdk.resources.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MetricExporter} decorator that filters and enriches each collected {@link MetricData} before it reaches the
 * underlying SDK exporter, in a SINGLE pass. Filtering (instrument globs + attribute allow/deny) and enrichment
 * (rename + extra attributes) are evaluated together so each metric is visited, and rebuilt, at most once per cycle.
 *
 * <p>A metric is kept iff at least one configured {@link EnrichmentRule} matches its instrument name; rules are
 * evaluated in declaration order with first-match-wins. When the kept metric has anything to transform, the matching
 * rule's attribute allow/deny and rename/extra-attribute transform are applied and {@code overrideResource}'s attributes
 * are merged into its resource in the same rebuild; otherwise it is forwarded as-is. The rule list must not be empty.
 */
final class EnrichingMetricExporter extends AbstractMetricExporterDecorator {

  /**
   * One enrichment branch: instrument globs plus attribute transforms. A metric is kept in the outer decorator iff some
   * rule matches its instrument name; when the metric has anything to transform (the first matching rule declares an
   * attribute transform, or an {@code overrideResource} is configured), that matching rule's transform and the resource
   * merge are applied.
   *
   * <p>A rule without instrument globs matches every instrument. Note that such a rule listed before others effectively
   * swallows every metric that reaches it, so list catch-all rules last.
   */
  static final class EnrichmentRule {

    private final List<Pattern> instrumentPatterns;
    private final List<String> instrumentGlobs;
    private final Set<String> attributeAllow;
    private final Set<String> attributeDeny;
    private final Map<String, String> renameMap;
    private final Map<String, String> extraAttributes;

    EnrichmentRule(List<String> instrumentGlobs, Map<String, String> extraAttributes) {
      this(instrumentGlobs, null, null, null, extraAttributes);
    }

    EnrichmentRule(List<String> instrumentGlobs, List<String> attributeAllow, List<String> attributeDeny,
                   Map<String, String> rename, Map<String, String> extraAttributes) {
      // A null or empty glob list makes the rule a catch-all, marked by null patterns and null
      // globs.
      final boolean catchAll = instrumentGlobs == null || instrumentGlobs.isEmpty();
      this.instrumentGlobs = catchAll ? null : List.copyOf(instrumentGlobs);
      this.instrumentPatterns =
          catchAll ? null : instrumentGlobs.stream().map(EnrichingMetricExporter::globToPattern).toList();
      final boolean hasAllow = attributeAllow != null && !attributeAllow.isEmpty();
      final boolean hasDeny = attributeDeny != null && !attributeDeny.isEmpty();
      if (hasAllow && hasDeny) {
        // An allow-list already denies every other key, so also declaring a deny-list is rejected as a likely
        // configuration mistake rather than silently picking allow-list semantics.
        throw new IllegalArgumentException(
            "An enrichment rule cannot declare both an attributeAllow and an attributeDeny list; an allow-list already implies denying every other attribute.");
      }
      // An empty allow-list counts as absent, so it does not deny everything. Null here means "no
      // allow-list".
      this.attributeAllow = hasAllow ? Set.copyOf(attributeAllow) : null;
      // Deny defaults to an empty set so keeps() can test it without a null check.
      this.attributeDeny = hasDeny ? Set.copyOf(attributeDeny) : Set.of();
      this.renameMap = rename == null || rename.isEmpty() ? Map.of() : Map.copyOf(rename);
      // A blank target key is nonsensical, while two originals mapping to the same target would silently drop one
      // of them (and its value/type).
      if (this.renameMap.values().stream().anyMatch(target -> target == null || target.isBlank())) {
        throw new IllegalArgumentException(
            "An enrichment rule cannot rename an attribute to a blank target key: " + renameMap);
      }
      // Duplicate targets shrink the set of values: {a -> x, b -> x} gives 1 distinct value for 2
      // entries and is rejected.
      if (new HashSet<>(this.renameMap.values()).size() != this.renameMap.size()) {
        throw new IllegalArgumentException(
            "An enrichment rule cannot rename two attributes to the same target key: " + renameMap);
      }
      this.extraAttributes = extraAttributes == null || extraAttributes.isEmpty() ? Map.of() : Map.copyOf(extraAttributes);
    }

    /** @return whether this rule applies any attribute transform to a matched metric. */
    private boolean hasAttributeTransform() {
      // False means the rule only selects metrics, so with no override resource they are forwarded
      // unchanged.
      return attributeAllow != null || !attributeDeny.isEmpty() || !renameMap.isEmpty() || !extraAttributes.isEmpty();
    }

    /**
     * @return whether the given attribute key passes this rule's allow/deny filter
     */
    private boolean keeps(String key) {
      // When an allow-list is present it decides alone; otherwise every key that is not denied is
      // kept.
      if (attributeAllow != null) {
        return attributeAllow.contains(key);
      }
      return !attributeDeny.contains(key);
    }

    /**
     * @return a human-readable description of this rule's instruments selector, for diagnostics.
     */
    private String describeInstruments() {
      return instrumentGlobs == null ? "catch-all" : "instruments=" + instrumentGlobs;
    }

    /**
     * @return whether this rule matches the given instrument name
     */
    private boolean matches(String instrumentName) {
      final boolean matches;
      if (instrumentPatterns == null) {
        matches = true;
      } else if (instrumentName == null) {
        matches = false;
      } else {
        // matches() requires the whole name to match: "mule.*.count" matches "mule.flow.count" but
        // not "mule.flow.count.total".
        matches = instrumentPatterns.stream().anyMatch(pattern -> pattern.matcher(instrumentName).matches());
      }

      return matches;
    }
  }

  private final List<EnrichmentRule> rules;
  private final Resource overrideResource;
  // Rename target keys reported as colliding, so the collision warn fires once per key (mirrors warnedInstruments).
  private final Set<String> warnedRenameCollisions = ConcurrentHashMap.newKeySet();

  /**
   * @param delegate next hop in the chain
   * @param rules declared in the configuration order, must not be {@code null} or empty; the first rule matching a
   *        metric's instrument wins
   * @param overrideResource resource whose attributes are merged into each kept metric's resource; may be
   *        {@code Resource.empty()} to leave the resource untouched
   */
  EnrichingMetricExporter(MetricExporter delegate, List<EnrichmentRule> rules, Resource overrideResource) {
    this(delegate, rules, overrideResource, LoggerFactory.getLogger(EnrichingMetricExporter.class));
  }

  EnrichingMetricExporter(MetricExporter delegate, List<EnrichmentRule> rules, Resource overrideResource, Logger logger) {
    super(delegate, logger);
    Objects.requireNonNull(rules, "rules must not be null");
    if (rules.isEmpty()) {
      throw new IllegalArgumentException("rules must not be empty");
    }
    // Copied so that later changes to the caller's list cannot alter the matching order.
    this.rules = List.copyOf(rules);
    this.overrideResource = Objects.requireNonNull(overrideResource, "overrideResource must not be null");

    warnOnUnreachableRules();
  }

  /**
   * Rules are matched first-match-wins in declaration order, so a catch-all rule ({@link EnrichmentRule#matches} is then
   * true for EVERY name) listed before other rules prevents those later rules from ever matching. Warns once per such rule;
   * called from the constructor and only when {@code WARN} is enabled.
   */
  private void warnOnUnreachableRules() {
    if (!logger.isWarnEnabled()) {
      return;
    }
    boolean catchAllSeen = false;
    // Rule indexes in the warning are zero-based. Every rule after the first catch-all is flagged,
    // including later catch-alls, but the first catch-all itself is not.
    for (int i = 0; i < rules.size(); i++) {
      final EnrichmentRule rule = rules.get(i);
      if (catchAllSeen) {
        logger.warn("Enrichment rule {} ({}) is unreachable: an earlier catch-all rule (one with no instruments filter) matches "
            + "every instrument first. Move catch-all rules last.", i, rule.describeInstruments());
      }
      if (rule.instrumentPatterns == null) {
        catchAllSeen = true;
      }
    }
  }

  @Override
  protected Collection<MetricData> transform(Collection<MetricData> metrics) {
    // Output keeps input order, and dropped metrics are simply absent.
    final List<MetricData> result = new ArrayList<>(metrics.size());
    for (MetricData metric : metrics) {
      // Metrics that need changes are rebuilt through public factories; a metric needing none is forwarded as is.
      transformMetric(metric, result);
    }
    return result;
  }

  private void transformMetric(MetricData metric, List<MetricData> result) {
    final EnrichmentRule rule = firstMatchingRule(metric.getName());
    if (rule == null) {
      // Logged at DEBUG only: dropping non-matching metrics is expected and happens on every cycle.
      logger.debug("Dropping metric '{}': no enrichment rule matches this instrument for this exporter", metric.getName());
      return;
    }
    final boolean enrich = rule.hasAttributeTransform();
    // Resource.merge lets the override's attributes win over the metric's own on equal keys. With
    // an empty override the metric keeps its resource.
    final boolean restamp = !overrideResource.getAttributes().isEmpty();
    // Nothing to change, so the original instance is forwarded without copying.
    if (!enrich && !restamp) {
      result.add(metric);
      return;
    }
    final Resource resource = restamp ? metric.getResource().merge(overrideResource) : metric.getResource();
    // IDENTITY keeps the original points and only swaps the resource.
    final PointMapper mapper = enrich ? enrichingMapper(rule) : IDENTITY;
    final MetricData rebuilt = rebuild(metric, resource, mapper);
    // Null means the type could not be rebuilt. The metric is dropped, and the base class has
    // already warned when WARN is enabled.
    if (rebuilt != null) {
      result.add(rebuilt);
    }
  }

  /**
   * @param instrumentName the metric name, or null
   * @return the first rule matching the instrument (FIRST-match-wins), or {@code null} when no rule matches
   */
  private EnrichmentRule firstMatchingRule(String instrumentName) {
    // A null name matches only a catch-all rule.
    return rules.stream().filter(rule -> rule.matches(instrumentName)).findFirst().orElse(null);
  }

  private static Pattern globToPattern(String glob) {
    // '*' translates to '.*'; the segments between wildcards are quoted literally and joined with '.*'.
    final StringBuilder regex = new StringBuilder();
    // The -1 limit keeps trailing empty segments, so "foo*" splits into ["foo", ""] and compiles
    // to \Qfoo\E.*. Without it the trailing wildcard would be lost and only "foo" would match.
    final String[] segments = glob.split("\\*", -1);
    for (int i = 0; i < segments.length; i++) {
      if (i > 0) {
        regex.append(".*");
      }
      // Empty segments come from leading, trailing or adjacent '*'. Skipping them compiles "*" to
      // ".*" and "a**b" to \Qa\E.*.*\Qb\E.
      if (!segments[i].isEmpty()) {
        regex.append(Pattern.quote(segments[i]));
      }
    }
    return Pattern.compile(regex.toString());
  }

  private AbstractMetricExporterDecorator.PointMapper enrichingMapper(EnrichmentRule rule) {
    return new AbstractMetricExporterDecorator.PointMapper() {

      @Override
      public Collection<LongPointData> mapLong(Collection<? extends LongPointData> points) {
        // Timestamps and value are carried over; only the attributes change.
        return points.stream()
            .map(p -> ImmutableLongPointData.create(p.getStartEpochNanos(), p.getEpochNanos(),
                                                    appendAttributes(p.getAttributes(), rule), p.getValue(),
                                                    p.getExemplars()))
            .toList();
      }

      @Override
      public Collection<DoublePointData> mapDouble(Collection<? extends DoublePointData> points) {
        return points.stream()
            .map(p -> DoublePointData.create(p.getStartEpochNanos(), p.getEpochNanos(),
                                             appendAttributes(p.getAttributes(), rule), p.getValue(), p.getExemplars()))
            .toList();
      }

      @Override
      public Collection<HistogramPointData> mapHistogram(Collection<? extends HistogramPointData> points) {
        return points.stream()
            .<HistogramPointData>map(p -> ImmutableHistogramPointData.create(p.getStartEpochNanos(), p.getEpochNanos(),
                                                appendAttributes(p.getAttributes(), rule), p.getSum(), p.hasMin(),
                                                p.getMin(), p.hasMax(), p.getMax(), p.getBoundaries(), p.getCounts(),
                                                p.getExemplars()))
            .toList();
      }
    };
  }

  /**
   * Filters the attributes by their original names, renames the retained ones and then appends the rule's extra
   * attributes. A retained attribute whose final name is configured as an extra attribute is dropped. On a name collision
   * (original key X renamed to Y while a distinct retained key Y also remains), this keeps the existing attribute and drops
   * the rename to avoid emitting two attributes under one name.
   */
  @SuppressWarnings("unchecked")
  private Attributes appendAttributes(Attributes original, EnrichmentRule rule) {
    final AttributesBuilder builder = Attributes.builder();
    // Original key names are collected only when a rename can happen; the collision check below is
    // their only reader.
    final Set<String> originalNames = rule.renameMap.isEmpty() ? Collections.emptySet()
        : original.asMap().keySet().stream().map(AttributeKey::getKey).collect(Collectors.toSet());
    original.forEach((key, value) -> {
      final String name = key.getKey();
      if (!rule.keeps(name)) {
        return;
      }
      final String finalName = rule.renameMap.getOrDefault(name, name);
      // Checked after renaming, so renaming a key onto an extra-attribute name drops that
      // attribute in favour of the extra value.
      if (rule.extraAttributes.containsKey(finalName)) {
        // Extra attributes take precedence over a retained attribute with the same final name.
        return;
      }
      // Example: with rename {a -> b} and original attributes {a, b}, a is dropped with a warning
      // and b is kept. With rename {a -> b, b -> c}, b moves to c, so a may take the name b.
      // Denying b also lets the rename through.
      if (!finalName.equals(name) && rule.keeps(finalName) && !rule.renameMap.containsKey(finalName)
          && originalNames.contains(finalName)) {
        // The rename target name collides with a DISTINCT retained original key — warn once per collision target and drop
        // the rename to avoid emitting two attributes with the same key, keeping the existing attribute.
        warnRenameCollision(rule, name, finalName);
        return;
      }
      // The retyped key keeps the source AttributeType, so the unchecked cast still pairs each
      // value with a key of its own type.
      final AttributeKey<?> outKey = finalName.equals(name) ? key : retypeKey(finalName, key.getType());
      builder.put((AttributeKey<Object>) outKey, value);
    });
    // Extra attributes are added last and always, whatever the allow/deny filter says.
    rule.extraAttributes.forEach(builder::put);
    return builder.build();
  }

  private void warnRenameCollision(EnrichmentRule rule, String source, String target) {
    // This fires on the per-point path, so gate it on WARN explicitly; the once-per-key set keeps it bounded either way.
    if (logger.isWarnEnabled() && warnedRenameCollisions.add(target)) {
      logger.warn(
                  "Enrichment rule ({}) renames '{}' to '{}' but a retained attribute is already named '{}'; keeping the existing "
                      + "attribute and dropping the rename to avoid emitting two attributes under one name. Rename to a distinct key "
                      + "or deny the existing one.",
                  rule.describeInstruments(), source, target, target);
    }
  }

  /**
   * Rebuilds an {@link AttributeKey} under a (post-rename) name while preserving the source key's type, so a
   * {@code LONG}/{@code DOUBLE}/array attribute survives the rename without changing type.
   */
  private static AttributeKey<?> retypeKey(String name, AttributeType type) {
    switch (type) {
      case STRING:
        return AttributeKey.stringKey(name);
      case BOOLEAN:
        return AttributeKey.booleanKey(name);
      case LONG:
        return AttributeKey.longKey(name);
      case DOUBLE:
        return AttributeKey.doubleKey(name);
      case STRING_ARRAY:
        return AttributeKey.stringArrayKey(name);
      case BOOLEAN_ARRAY:
        return AttributeKey.booleanArrayKey(name);
      case LONG_ARRAY:
        return AttributeKey.longArrayKey(name);
      case DOUBLE_ARRAY:
        return AttributeKey.doubleArrayKey(name);
      default:
        return AttributeKey.stringKey(name);
    }
  }

  @Override
  protected String exportFailureMessage() {
    return "Failed to filter/enrich metrics before export; dropping this cycle for this exporter.";
  }

  @Override
  protected String unsupportedTypeMessage() {
    return "Metric '{}' of type {} matched an enrichment rule but its data points cannot be rebuilt ({} not exposed by the OpenTelemetry SDK); dropping it rather than exporting it without the configured attributes.";
  }

  @Override
  protected String unknownTypeMessage() {
    return "Metric '{}' has unknown type {} and matched an enrichment rule but its data points cannot be rebuilt; dropping it rather than exporting it without the configured attributes.";
  }
}
