/*
 * Concrete state class that adds no members to the layered superclass chain it extends.
 */
package org.mule.jmh_generated;

public class StatisticsBenchmark_MyState_jmhType extends StatisticsBenchmark_MyState_jmhType_B3 {
}
