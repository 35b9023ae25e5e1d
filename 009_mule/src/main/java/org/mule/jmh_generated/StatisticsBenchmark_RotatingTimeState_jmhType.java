/*
 * Concrete state class that adds no members to the superclass chain it extends.
 */
package org.mule.jmh_generated;

public class StatisticsBenchmark_RotatingTimeState_jmhType extends StatisticsBenchmark_RotatingTimeState_jmhType_B3 {
}
