package org.mule.runtime.module.observability.configuration.enrichment;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One enrichment rule: selector globs (a log category, span name or instrument name must match one of them; none means
 * every name) plus the attribute transform applied to what it matches: an allow- or deny-list, renames and extra
 * attributes.
 */
public final class EnrichmentRule {

  private final List<String> selectorGlobs;
  private final List<Pattern> selectorPatterns;
  private final Set<String> attributeAllow;
  private final Set<String> attributeDeny;
  private final Map<String, String> renameMap;
  private final Map<String, String> extraAttributes;

  /**
   * @throws IllegalArgumentException when both an allow- and a deny-list are given, or a rename target is blank or used
   *                                  twice.
   */
  public EnrichmentRule(List<String> selectorGlobs, List<String> attributeAllow, List<String> attributeDeny,
                        Map<String, String> rename, Map<String, String> extraAttributes) {
    boolean catchAll = selectorGlobs == null || selectorGlobs.isEmpty();
    this.selectorGlobs = catchAll ? null : List.copyOf(selectorGlobs);
    this.selectorPatterns = catchAll ? null : selectorGlobs.stream().map(EnrichmentRule::globToPattern).toList();
    boolean hasAllow = attributeAllow != null && !attributeAllow.isEmpty();
    boolean hasDeny = attributeDeny != null && !attributeDeny.isEmpty();
    if (hasAllow && hasDeny) {
      throw new IllegalArgumentException(
          "An enrichment rule cannot declare both an attributeAllow and an attributeDeny list; an allow-list already implies denying every other attribute.");
    }
    this.attributeAllow = hasAllow ? Set.copyOf(attributeAllow) : null;
    this.attributeDeny = hasDeny ? Set.copyOf(attributeDeny) : Set.of();
    this.renameMap = rename == null || rename.isEmpty() ? Map.of() : Map.copyOf(rename);
    if (renameMap.values().stream().anyMatch(target -> target == null || target.isBlank())) {
      throw new IllegalArgumentException("An enrichment rule cannot rename an attribute to a blank target key: " + renameMap);
    }
    if (new HashSet<>(renameMap.values()).size() != renameMap.size()) {
      throw new IllegalArgumentException("An enrichment rule cannot rename two attributes to the same target key: " + renameMap);
    }
    this.extraAttributes = extraAttributes == null || extraAttributes.isEmpty() ? Map.of() : Map.copyOf(extraAttributes);
  }

  public String describeSelectors() {
    return selectorGlobs == null ? "catch-all" : "selectors=" + selectorGlobs;
  }

  public boolean isCatchAll() {
    return selectorPatterns == null;
  }

  /**
   * A glob must match the whole name; {@code *} matches any run of characters.
   */
  public boolean matches(String selectorName) {
    if (selectorPatterns == null) {
      return true;
    }
    return selectorName != null && selectorPatterns.stream().anyMatch(pattern -> pattern.matcher(selectorName).matches());
  }

  public boolean hasAttributeTransform() {
    return attributeAllow != null || !attributeDeny.isEmpty() || !renameMap.isEmpty() || !extraAttributes.isEmpty();
  }

  public Map<String, String> getRenameMap() {
    return renameMap;
  }

  public Map<String, String> getExtraAttributes() {
    return extraAttributes;
  }

  /**
   * An allow-list decides alone; otherwise every attribute that is not denied is kept.
   */
  public boolean keeps(String attributeName) {
    if (attributeAllow != null) {
      return attributeAllow.contains(attributeName);
    }
    return !attributeDeny.contains(attributeName);
  }

  private static Pattern globToPattern(String glob) {
    StringBuilder regex = new StringBuilder();
    String[] segments = glob.split("\\*", -1);
    for (int i = 0; i < segments.length; i++) {
      if (i > 0) {
        regex.append(".*");
      }
      if (!segments[i].isEmpty()) {
        regex.append(Pattern.quote(segments[i]));
      }
    }
    return Pattern.compile(regex.toString());
  }
}
