package org.mule.runtime.module.observability.otel;

import static java.util.Objects.requireNonNull;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.AttributeType;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.mule.runtime.module.observability.configuration.enrichment.EnrichmentRule;
import org.slf4j.Logger;

/**
 * Applies an ordered list of {@link EnrichmentRule} instances to OTel {@link Attributes}.
 * Rules are evaluated in declaration order; the first rule whose selectors match the incoming selector name is chosen and
 * evaluation stops.
 *
 * <p>Behaviour of a matched rule:
 * <ul>
 *   <li>A rule without an attribute transform emits the original attribute set unchanged.</li>
 *   <li>Otherwise, attributes the rule does not keep are removed, {@code rename} is applied to surviving keys and
 *       {@code set} entries are appended. A {@code set} entry overrides any original or renamed attribute with the
 *       same name.</li>
 *   <li>When a {@code rename} target is already a retained <em>original</em> attribute that is not itself renamed,
 *       the existing attribute wins: the rename is skipped and a WARN is logged naming the colliding key (deduped
 *       per target key over the engine's lifetime). To overwrite the existing attribute instead, {@code deny} it
 *       first.</li>
 * </ul>
 *
 * <p>One engine instance wraps one rule list.
 */
public final class EnrichmentEngine {

  private final List<EnrichmentRule> rules;
  private final Logger logger;
  /**
   * Target keys already warned about. It is thread-safe and never cleared, so each target warns at
   * most once per engine.
   */
  private final Set<String> warnedRenameCollisions = ConcurrentHashMap.newKeySet();

  /**
   * @param rules  non-empty list of rules; defensively copied
   * @param logger logger for unreachable-rule and rename-collision warnings
   */
  public EnrichmentEngine(List<EnrichmentRule> rules, Logger logger) {
    requireNonNull(rules, "rules must not be null");
    if (rules.isEmpty()) {
      throw new IllegalArgumentException("rules must not be empty");
    }
    // Taken after the empty check. Later changes to the caller's list cannot alter matching order,
    // and List.copyOf rejects null elements.
    this.rules = List.copyOf(rules);
    this.logger = requireNonNull(logger, "logger must not be null");
    // Runs once, because the copied rule list cannot change afterwards.
    warnOnUnreachableRules();
  }

  /**
   * Walks rules in declaration order and emits a WARN for each rule that follows a catch-all rule, since
   * no later rule can ever match once a catch-all rule is reached.
   */
  private void warnOnUnreachableRules() {
    // The scan only logs, so it is skipped entirely when WARN is off.
    if (!logger.isWarnEnabled()) {
      return;
    }
    boolean catchAllSeen = false;
    for (int i = 0; i < rules.size(); i++) {
      EnrichmentRule rule = rules.get(i);
      // Checked before marking the catch-all, so the catch-all itself is never reported. For
      // example, [A, catch-all, B, C] warns for indices 2 and 3.
      if (catchAllSeen) {
        logger.warn("Enrichment rule {} ({}) is unreachable: an earlier catch-all rule (one with no "
            + "selector filter) matches every selector name first. Move catch-all rules last.",
            i, rule.describeSelectors());
      }
      if (rule.isCatchAll()) {
        catchAllSeen = true;
      }
    }
  }

  /**
   * Applies enrichment to the given attributes for the supplied selector name.
   *
   * @param selectorName the signal's selector name (span name, metric instrument name, log category, …)
   * @param original     the input attributes
   * @return the enriched attributes, or {@link Optional#empty()} if no rule matches
   */
  public Optional<Attributes> apply(String selectorName, Attributes original) {
    EnrichmentRule rule = firstMatchingRule(selectorName).orElse(null);
    if (rule == null) {
      return Optional.empty();
    }
    if (!rule.hasAttributeTransform()) {
      // Returns the same instance, not a copy, so deny, rename and set are all ignored.
      return Optional.of(original);
    }
    return Optional.of(appendAttributes(original, rule));
  }

  /**
   * Returns the first rule whose selectors match the supplied selector name, or
   * {@link Optional#empty()} if none match.
   *
   * @param selectorName the signal's selector name (span name, metric instrument name, …)
   * @return the first matching rule, if any
   */
  public Optional<EnrichmentRule> firstMatchingRule(String selectorName) {
    return rules.stream()
        .filter(rule -> rule.matches(selectorName))
        .findFirst();
  }

  /**
   * Applies a single rule's attribute transform (deny → rename → set) without re-matching selectors, for
   * callers that have already resolved the rule. Callers that use this entry point must supply a rule
   * known to have an attribute transform.
   *
   * @param rule     rule whose attribute transform should be applied
   * @param original input attributes
   * @return enriched attributes
   */
  public Attributes transform(EnrichmentRule rule, Attributes original) {
    // Selectors are not re-checked here, but keeps, rename and set still apply in full.
    return appendAttributes(original, rule);
  }

  private Attributes appendAttributes(Attributes original, EnrichmentRule rule) {
    AttributesBuilder builder = Attributes.builder();
    // The set of keys present in the original input, used to detect rename collisions. Only needed when the
    // rule renames anything.
    Set<String> originalNames = rule.getRenameMap().isEmpty()
        ? Collections.emptySet()
        : original.asMap().keySet().stream().map(AttributeKey::getKey).collect(Collectors.toSet());
    original.forEach((key, value) -> {
      String name = key.getKey();
      if (!rule.keeps(name)) {
        return;
      }
      // Preserve the source key's type so non-string values (long, double, boolean, array of any of
      // those) survive enrichment intact. Calling stringKey(name) on a typed value would corrupt it.
      String finalName = rule.getRenameMap().getOrDefault(name, name);
      // Skip if a later `set` will emit the same key — `set` is authoritative. Prevents duplicate emissions.
      if (rule.getExtraAttributes().containsKey(finalName)) {
        // The set value is written once after the loop instead.
        return;
      }
      // A rename must not clobber a *retained* original attribute: the target wins. The untouched original
      // is kept and the rename is dropped (logged). We skip when the rename target names a different
      // existing attribute that survives this rule (not denied) and is not itself renamed away.
      // Declaring `deny: [status]` then `rename: {x: status}` removes the conflict and the rename applies.
      if (!finalName.equals(name)
          && rule.keeps(finalName)
          && !rule.getRenameMap().containsKey(finalName)
          && originalNames.contains(finalName)) {
        // The source attribute is dropped as well, not kept under its old name. For example,
        // {status=ok, code=500} with rename {code: status} yields {status=ok}. A swap {a: b, b: a}
        // passes, because the target is itself renamed away.
        warnRenameCollision(rule, name, finalName);
        return; // keep the existing attribute, drop the rename
      }
      // Keeping the original key object avoids building a new key when the name is unchanged.
      AttributeKey<?> outKey = finalName.equals(name)
          ? key
          : retypeKey(finalName, key.getType());
      // The value's runtime type matches the key, because retypeKey keeps the source
      // AttributeType.
      @SuppressWarnings("unchecked")
      AttributeKey<Object> objectKey = (AttributeKey<Object>) outKey;
      builder.put(objectKey, value);
    });
    // Runs after the loop, so set entries are added last.
    rule.getExtraAttributes().forEach(builder::put);
    return builder.build();
  }

  private void warnRenameCollision(EnrichmentRule rule, String source, String target) {
    // Dedup is by target only. Different sources or rules renaming onto the same target log once.
    if (warnedRenameCollisions.add(target)) {
      logger.warn("Enrichment rule ({}) renames '{}' to '{}' but a retained attribute is already named '{}'; "
          + "keeping the existing attribute and dropping the rename to avoid emitting two attributes under "
          + "one name. Rename to a distinct key or deny the existing one.",
          rule.describeSelectors(), source, target, target);
    }
  }

  /**
   * Builds a key with the new name and the same value type as the source key.
   */
  private static AttributeKey<?> retypeKey(String name, AttributeType type) {
    switch (type) {
      case STRING -> {
        return AttributeKey.stringKey(name);
      }
      case BOOLEAN -> {
        return AttributeKey.booleanKey(name);
      }
      case LONG -> {
        return AttributeKey.longKey(name);
      }
      case DOUBLE -> {
        return AttributeKey.doubleKey(name);
      }
      case STRING_ARRAY -> {
        return AttributeKey.stringArrayKey(name);
      }
      case BOOLEAN_ARRAY -> {
        return AttributeKey.booleanArrayKey(name);
      }
      case LONG_ARRAY -> {
        return AttributeKey.longArrayKey(name);
      }
      case DOUBLE_ARRAY -> {
        return AttributeKey.doubleArrayKey(name);
      }
      default -> {
        // Fallback for any other attribute type.
        return AttributeKey.stringKey(name);
      }
    }
  }

}
