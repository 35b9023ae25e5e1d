/*
 * Empty concrete class that inherits every member from EventBenchmark_jmhType_B3.
 */
package org.mule.jmh_generated;

public class EventBenchmark_jmhType extends EventBenchmark_jmhType_B3 {
}
