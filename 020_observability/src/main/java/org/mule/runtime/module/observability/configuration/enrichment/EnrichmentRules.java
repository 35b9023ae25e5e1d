package org.mule.runtime.module.observability.configuration.enrichment;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.module.observability.configuration.KeyValueParser;
import org.mule.runtime.module.observability.configuration.ObservabilitySignalConfiguration;

/**
 * Reads the enrichment rules declared under a rules array key.
 */
public final class EnrichmentRules {

  private EnrichmentRules() {}

  /**
   * @return one rule per element of the {@code rulesKey} array, in declaration order; empty when there are none.
   */
  public static List<EnrichmentRule> from(ObservabilitySignalConfiguration configuration, String rulesKey, String selectorsKey,
                                          String attributeAllowKey, String attributeDenyKey, String renameKey,
                                          String extraAttributesKey) {
    List<ObservabilitySignalConfiguration> ruleScopes = configuration.getConfigurationScopes(rulesKey);
    List<EnrichmentRule> rules = new ArrayList<>();
    if (ruleScopes == null) {
      return rules;
    }
    for (ObservabilitySignalConfiguration ruleScope : ruleScopes) {
      rules.add(new EnrichmentRule(ruleScope.getStringListValue(selectorsKey),
                                   ruleScope.getStringListValue(attributeAllowKey),
                                   ruleScope.getStringListValue(attributeDenyKey),
                                   ruleScope.getKeyValues(renameKey, KeyValueParser.KeyValueType.OTEL_ATTRIBUTE_RENAMES),
                                   ruleScope.getKeyValues(extraAttributesKey,
                                                          KeyValueParser.KeyValueType.OTEL_DATA_POINT_ATTRIBUTES)));
    }
    return rules;
  }
}
