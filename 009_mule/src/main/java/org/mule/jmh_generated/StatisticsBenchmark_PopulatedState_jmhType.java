package org.mule.jmh_generated;

/**
 * Concrete state type for PopulatedState. It has no members of its own; padding and lifecycle
 * fields come from the inherited layers.
 */
public class StatisticsBenchmark_PopulatedState_jmhType extends StatisticsBenchmark_PopulatedState_jmhType_B3 {
}
