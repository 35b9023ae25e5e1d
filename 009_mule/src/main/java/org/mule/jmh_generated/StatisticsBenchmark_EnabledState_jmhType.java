/*
 * Concrete StatisticsBenchmark EnabledState type, with everything inherited from
 * StatisticsBenchmark_EnabledState_jmhType_B3.
 */
package org.mule.jmh_generated;

public class StatisticsBenchmark_EnabledState_jmhType extends StatisticsBenchmark_EnabledState_jmhType_B3 {


}
